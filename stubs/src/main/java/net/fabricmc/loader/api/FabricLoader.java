// Stand-in for Fabric Loader's FabricLoader: the game and config directories (game dir = -Dstandin.gameDir, else ./run).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The game directory comes from standin.gameDir, else run; each getter creates its directory if
 * absent.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return created(Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize());
    }

    public Path getConfigDir() {
        return created(getGameDir().resolve("config"));
    }

    private static Path created(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
