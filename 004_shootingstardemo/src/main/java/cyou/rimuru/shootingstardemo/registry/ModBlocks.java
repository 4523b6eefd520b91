/*
 * Registers five blocks in the class_7923.field_41175 registry, each under shooting_star_demo and
 * built from a settings chain; registration runs in the static initializers, in field order, the
 * first time the class is initialized. GUNGNIR_HULL uses HullBlock, GUNGNIR_SEAM and STAR_CORE use
 * FacingBlock, STAR_TRACE is a plain class_2248, and LATTICE_EDGE uses the nested HueBlock, whose
 * hue property picks one of seven map colors. HueBlock.stateForHue reads LATTICE_EDGE, tying the
 * nested class back to that registered instance.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_2960;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

/** Blocks of the shooting-star structures. */
public final class ModBlocks {
    private ModBlocks() {
    }

    /**
     * Has no body; calling it initializes the class, which runs every registration below. Reading
     * any of these fields, as ModItems does, has the same effect.
     */
    public static void init() {
    }

    /**
     * Passes 150 and 3600 to method_9629, where the other four blocks pass 50 and 1200.
     */
    public static final class_2248 GUNGNIR_HULL = class_2378.method_10230(
            class_7923.field_41175,
            new class_2960("shooting_star_demo", "gungnir_hull"),
            new HullBlock(
                    class_4970.class_2251.method_9637()
                            .method_9629(150.0F, 3600.0F)
                            .method_31710(class_3620.field_16009)
                            .method_9626(class_2498.field_22150)
                            .method_29292()
                            .method_26235(class_2246::method_26114)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * The constant lambdas ignore their arguments: every state of this block gets 12 from
     * method_9631 and true from method_26249.
     */
    public static final class_2248 GUNGNIR_SEAM = class_2378.method_10230(
            class_7923.field_41175,
            new class_2960("shooting_star_demo", "gungnir_seam"),
            new FacingBlock(
                    class_4970.class_2251.method_9637()
                            .method_9629(50.0F, 1200.0F)
                            .method_31710(class_3620.field_15987)
                            .method_9626(class_2498.field_22150)
                            .method_9631(state -> 12)
                            .method_26249((state, world, pos) -> true)
                            .method_29292()
                            .method_26235(class_2246::method_26114)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * Same chain as GUNGNIR_SEAM except for the map color, the sound group and 15 from
     * method_9631.
     */
    public static final class_2248 STAR_CORE = class_2378.method_10230(
            class_7923.field_41175,
            new class_2960("shooting_star_demo", "star_core"),
            new FacingBlock(
                    class_4970.class_2251.method_9637()
                            .method_9629(50.0F, 1200.0F)
                            .method_31710(class_3620.field_16014)
                            .method_9626(class_2498.field_27197)
                            .method_9631(state -> 15)
                            .method_26249((state, world, pos) -> true)
                            .method_29292()
                            .method_26235(class_2246::method_26114)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * Built as a plain class_2248 with no added properties, unlike the FacingBlock entries; its
     * chain otherwise matches STAR_CORE's except for 10 from method_9631.
     */
    public static final class_2248 STAR_TRACE = class_2378.method_10230(
            class_7923.field_41175,
            new class_2960("shooting_star_demo", "star_trace"),
            new class_2248(
                    class_4970.class_2251.method_9637()
                            .method_9629(50.0F, 1200.0F)
                            .method_31710(class_3620.field_16014)
                            .method_9626(class_2498.field_27197)
                            .method_9631(state -> 10)
                            .method_26249((state, world, pos) -> true)
                            .method_29292()
                            .method_26235(class_2246::method_26114)
                            .method_50012(class_3619.field_15972)
            )
    );

    /**
     * Instead of one fixed color, method_51520 gets a lambda that indexes HUE_COLORS by the
     * state's HUE value, so hue 3 maps to the fourth array entry; every HUE value 0..6 is a valid
     * index into the seven-entry array.
     */
    public static final class_2248 LATTICE_EDGE = class_2378.method_10230(
            class_7923.field_41175,
            new class_2960("shooting_star_demo", "lattice_edge"),
            new HueBlock(
                    class_4970.class_2251.method_9637()
                            .method_9629(50.0F, 1200.0F)
                            .method_51520(state -> HueBlock.HUE_COLORS[state.method_11654(HueBlock.HUE)])
                            .method_9626(class_2498.field_27197)
                            .method_9631(state -> 12)
                            .method_26249((state, world, pos) -> true)
                            .method_29292()
                            .method_26235(class_2246::method_26114)
                            .method_50012(class_3619.field_15972)
            )
    );

    /** Block with a {@link #HUE} property 0..6 that selects its map color. */
    public static final class HueBlock extends class_2248 {
        /**
         * The range 0..6 must stay in step with the length of HUE_COLORS and with the divisor 7 in
         * stateForHue; widening one without the others gives an index past the array or hues that
         * are never produced.
         */
        public static final class_2758 HUE =
                class_2758.method_11867("hue", 0, 6);
        // One map color per hue value.
        static final class_3620[] HUE_COLORS = {
                class_3620.field_16020,
                class_3620.field_15987,
                class_3620.field_16010,
                class_3620.field_15997,
                class_3620.field_16024,
                class_3620.field_15984,
                class_3620.field_16014
        };

        /**
         * Sets HUE to 0 in the default state, so the default state uses HUE_COLORS[0].
         */
        public HueBlock(class_4970.class_2251 settings) {
            super(settings);
            this.method_9590(this.field_10647.method_11664().method_11657(HUE, 0));
        }

        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(HUE);
        }

        /**
         * Returns LATTICE_EDGE's default state with HUE replaced; hue 9 becomes 2 and hue -1
         * becomes 6.
         */
        public static class_2680 stateForHue(int hue) {
            // floorMod wraps any value, negative ones included, into the 0..6 hue range.
            return LATTICE_EDGE.method_9564().method_11657(HUE, Math.floorMod(hue, 7));
        }
    }
}
