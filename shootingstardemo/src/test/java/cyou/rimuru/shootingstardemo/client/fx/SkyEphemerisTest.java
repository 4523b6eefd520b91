package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.client.fx.SkyEphemeris.Label;
import cyou.rimuru.shootingstardemo.star.Ratios;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The star tour's labels and distances, and the sky figure they rest on. */
class SkyEphemerisTest {
    static final double BEARING = 0.7;

    @Test
    void tourLabelsEachStarWithItsDesignationAndDistanceThenTheTargetSol() {
        // Nothing is labelled before the climb is done: at tick 90 the list is empty, and by 96
        // all seven stars are.
        assertEquals(List.of(), SkyEphemeris.labels(90F, BEARING)); // still rising from the site
        List<Label> atEarth = SkyEphemeris.labels(96F, BEARING);
        assertEquals(List.of("Dubhe", "Merak", "Phecda", "Megrez", "Alioth", "Mizar", "Alkaid"), atEarth.stream().map(Label::name).toList());
        assertEquals("\u03b1 UMa \u00b7 123 LY", atEarth.get(0).caption());
        assertEquals("\u03b4 UMa \u00b7 58 LY", atEarth.get(3).caption());
        // Seen from Earth, each offset's length is the catalogue distance in light years, so
        // offsets are scaled in light years, not blocks.
        for (int i = 0; i < 7; i++) assertEquals(Ratios.DISTANCE_LY[i], atEarth.get(i).offset().length(), 1e-3, "seen from Earth " + i);
        assertEquals(1.496e8, SkyEphemeris.distanceKm(96F, BEARING), 1e6); // one AU: the Earth, from the Sun

        List<Label> deep = SkyEphemeris.labels(131F, BEARING); // far out, the target is named
        // The expected label reuses the actual offset, so only the name and caption are checked
        // for the eighth entry.
        assertEquals(new Label("SOL", "TARGET \u00b7 SOL-3", deep.get(7).offset()), deep.get(7));
        assertTrue(SkyEphemeris.distanceKm(131F, BEARING) > 9.4607E12 * 50); // tens of light years out
    }

    @Test
    void skyFigureIsTheRealDipperStandingAtTheCastBearing() {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) { // the angles between the stars are the catalogue's
                double[] a = Ratios.direction(i, BEARING), b = Ratios.direction(j, BEARING);
                // Math.min clamps rounding just above 1, where acos would return NaN and fail even
                // the diagonal pairs.
                double sky = Math.acos(Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2]));
                double ra1 = Math.toRadians(Ratios.rightAscension[i]), d1 = Math.toRadians(Ratios.declination[i]);
                double ra2 = Math.toRadians(Ratios.rightAscension[j]), d2 = Math.toRadians(Ratios.declination[j]);
                // The spherical law of cosines on right ascension and declination gives the true
                // angle between the two stars.
                double real = Math.acos(Math.min(1, Math.sin(d1) * Math.sin(d2) + Math.cos(d1) * Math.cos(d2) * Math.cos(ra1 - ra2)));
                assertEquals(real, sky, 1e-7, i + " " + j);
            }
        }
        for (int i = 0; i < 7; i++) { // up in the sky, the way the caster faced
            double[] d = Ratios.direction(i, BEARING);
            // For unit directions, d[1] > 0.5 means more than 30 degrees up, and the second test
            // needs a horizontal lean along (cos BEARING, sin BEARING).
            assertTrue(d[1] > 0.5 && d[0] * Math.cos(BEARING) + d[2] * Math.sin(BEARING) > 0.3, "star " + i);
        }
    }
}
