/*
 * Checks how SkillSettings reads, normalises and writes its properties file in the config dir. A
 * written file with an off-step value, an unlimited damage, malformed text and NaN is loaded after
 * a simulated restart. A change is then saved, and a second restart must load it back. Any
 * existing file is read first and written back in finally, or deleted if there was none.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class SkillSettingsTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("shooting_star_demo_skills.properties");

    /** What a client start does: the settings are read from the file again at the next use. */
    private static void restartClient() throws ReflectiveOperationException {
        // Reflection on the private static fields loaded and skillValues. Clearing both forces a
        // reload from the file at the next call, and renaming either field breaks this helper.
        Field loaded = SkillSettings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Field values = SkillSettings.class.getDeclaredField("skillValues");
        values.setAccessible(true);
        ((Map<?, ?>) values.get(null)).clear();
    }

    @Test
    void settingsFileRoundTripAndMalformedValues() throws Exception {
        TestGame.get(); // the mod's start registers the skill sets whose settings the file holds
        // null records that there was no file, so the finally deletes the one written here.
        byte[] before = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
        try {
            Files.writeString(FILE, """
                    stellar_remote.the_shooting_star.power=505
                    stellar_remote.the_shooting_star.damage=infinite
                    stellar_remote.the_shooting_star.speed=2
                    stellar_remote.gungnir.power=lots
                    stellar_remote.gungnir.damage=7
                    stellar_remote.tesseract.size=NaN
                    """);
            restartClient();
            // Snapped to the range's step; a malformed or NaN value falls back to the default; damage snaps to a level.
            assertEquals(new PowerLevel(510, PowerLevel.UNLIMITED, 2), SkillSettings.getStats(ShootingStarModel.THE_SHOOTING_STAR));
            // The malformed Gungnir power "lots" falls back to 4, and damage 7 snaps to the level
            // 8.
            assertEquals(new PowerLevel(4, 8, 1), SkillSettings.getStats(ShootingStarModel.GUNGNIR));
            // The NaN size falls back to 1.
            assertEquals(1, SkillSettings.getPower(ShootingStarModel.TESSERACT));

            // 6.04 is accepted and snaps to 6, as the reload below shows.
            assertTrue(SkillSettings.setPower(ShootingStarModel.GUNGNIR, 6.04f));
            SkillSettings.saveIfDirty();
            String saved = Files.readString(FILE);
            // Entries not changed are written back too: unlimited damage as "infinite", the NaN
            // size as its default 1.0.
            assertTrue(saved.contains("stellar_remote.the_shooting_star.damage=infinite"));
            assertTrue(saved.contains("stellar_remote.tesseract.size=1.0"));
            restartClient();
            assertEquals(new PowerLevel(6, 8, 1), SkillSettings.getStats(ShootingStarModel.GUNGNIR));
            assertEquals(new PowerLevel(510, PowerLevel.UNLIMITED, 2), SkillSettings.getStats(ShootingStarModel.THE_SHOOTING_STAR));
        } finally {
            if (before == null) Files.deleteIfExists(FILE);
            else Files.write(FILE, before);
            // Clears the cache again so later tests read the restored file.
            restartClient();
        }
    }
}
