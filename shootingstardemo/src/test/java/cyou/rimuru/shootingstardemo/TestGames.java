package cyou.rimuru.shootingstardemo;

import java.util.List;
import net.minecraft.class_3222;
import standin.Launcher;

/** {@link TestGame} for the tests of the subpackages (TestGame is package-private). */
public final class TestGames {
    private TestGames() {}

    public static Launcher get() { return TestGame.get(); }

    public static class_3222 player(double x, double z) { return TestGame.player(x, z); }

    public static int mark() { return TestGame.mark(); }

    public static List<String> linesSince(int from) { return TestGame.linesSince(from); }
}
