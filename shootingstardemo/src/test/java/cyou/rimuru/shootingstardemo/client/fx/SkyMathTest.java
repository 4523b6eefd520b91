package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** SS-01's cinematic clock (ticks): Earth from orbit from 58, the railgun cruise 238 to 318, the launch at 314. */
class SkyMathTest {
    @Test
    void pitchRisesThenTheScreenDarkensBeforeTheLaunchAndBothDropAtIt() {
        // The pitch is half up at 311.25 and full by 312.5, and the blackout is half at 313.25 and
        // full by 313.99. At exactly 314 both drop to 0 in one step.
        float[][] expected = { // time, pitchFade, blackoutFade
                {300F, 0F, 0F}, {311.25F, 0.5F, 0F}, {312.5F, 1F, 0F}, {313.25F, 1F, 0.5F}, {313.99F, 1F, 1F}, {314F, 0F, 0F}};
        for (float[] row : expected) {
            assertEquals(row[1], SkyMath.pitchFade(row[0]), 1e-3, "pitchFade " + row[0]);
            assertEquals(row[2], SkyMath.blackoutFade(row[0]), 1e-3, "blackoutFade " + row[0]);
        }
    }

    @Test
    void frameValuesAtFixedTimes() {
        assertEquals(0F, SkyMath.lightFade(50F));
        assertEquals(0.5F, SkyMath.lightFade(65F), 1e-6); // fading in over 58..72
        assertEquals(0F, SkyMath.lightFade(250F)); // the cruise draws its own passes
        // The cruise range takes in 238 but not 318.
        assertTrue(SkyMath.inCruiseRange(238F) && !SkyMath.inCruiseRange(318F));
        assertEquals(1F, SkyMath.lightFade(320F));

        Map<String, float[]> frame = new HashMap<>();
        SkyMath.exportFrame(65F, 0.25F, 0.75F, frame::put);
        // The first entry is tan(31 degrees), about 0.601; the 1e-2 tolerance also covers the
        // other three entries.
        assertArrayEquals(new float[] {(float) Math.tan(Math.toRadians(62.0) * 0.5), 3.25F, 0.75F, 0.25F}, frame.get("S0"), 1e-2F);
        assertEquals(0.5F, frame.get("S2")[2], 1e-6);
        assertEquals(32, frame.get("Planet").length);
        SkyMath.exportOrbitFrame(313.25F, 0.5F, frame::put);
        assertEquals(1F, frame.get("S0")[3], 1e-6); // pitchFade
        SkyMath.exportGunFrame(313.25F, frame::put);
        // 0.9 * 0.15 = 0.135.
        assertEquals(0.9F * 0.15F, frame.get("R0")[1], 1e-4); // the rays damped by the pitch
    }
}
