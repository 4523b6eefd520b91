package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The Seven Stars layout as SevenStarsSpell uses it. */
class RatiosTest {
    @Test
    void sevenDistinctCratersBrighterLargerWithinTheRangeAndLinked() {
        double power = 2, angle = 0.7;
        // Union by relabelling: each pair merges its first star's group into its second's. One
        // label at the end means the lines connect all seven.
        int[] group = {0, 1, 2, 3, 4, 5, 6};
        for (int i = 0; i < 7; i++) {
            double[] a = Ratios.spokeOffset(i, angle, power);
            double r = Ratios.radiusFor(i, power);
            // The shard's scale radiusFor / (36 power) is at most 1, reached by the brightest star, Alioth.
            assertTrue(r / (36 * power) <= (i == 4 ? 1 + 1e-12 : 1 - 1e-3), "scale " + i);
            // The whole crater, centre distance plus radius, lies within the range.
            assertTrue(Math.hypot(a[0], a[1]) + r <= Ratios.rangeFor(power) + 1e-9, "range " + i);
            for (int j = i + 1; j < 7; j++) {
                double[] b = Ratios.spokeOffset(j, angle, power);
                // Further apart than the larger radius, so neither crater's centre lies inside the
                // other's.
                assertTrue(Math.hypot(a[0] - b[0], a[1] - b[1]) > Math.max(r, Ratios.radiusFor(j, power)), i + " " + j);
                // A lower magnitude means a larger crater.
                assertEquals(Ratios.magnitudes[i] < Ratios.magnitudes[j], r > Ratios.radiusFor(j, power), i + " " + j);
            }
        }
        for (int[] p : Ratios.pairs) {
            int from = group[p[0]], to = group[p[1]];
            for (int k = 0; k < 7; k++) if (group[k] == from) group[k] = to;
        }
        for (int g : group) assertEquals(group[0], g, "the lines join all seven");
        // Seen from the caster: north (Dubhe) ahead of Alkaid, east (Alkaid) to the left; Dubhe to Alkaid is convert(power).
        double[] dubhe = Ratios.spokeOffset(0, 0, power), alkaid = Ratios.spokeOffset(6, 0, power);
        assertTrue(dubhe[0] > alkaid[0] && alkaid[1] < dubhe[1]);
        assertEquals(Ratios.convert(power), Math.hypot(dubhe[0] - alkaid[0], dubhe[1] - alkaid[1]), 1e-9);
    }
}
