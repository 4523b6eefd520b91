/*
 * Registers five blocks into class_7923.field_41175 as static fields, so registration happens when
 * the class first loads, and init() exists only to force that load. All five build their settings
 * from one shared chain of calls. The chains differ in the numbers given to method_9629, the
 * class_3620 and class_2498 values, whether method_9631 and method_26249 are called, and which
 * block class is created. latticeEdge takes its class_3620 from the nested HueBlock's seven-value
 * hue property. HueBlock.stateFor maps any int onto that property.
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

public final class StarBlocks {

    /**
     * The hull differs from the other four in three ways: it uses larger method_9629 numbers,
     * 150.0f and 3600.0f. It makes neither a method_9631 nor a method_26249 call. And it is the
     * only HullBlock.
     */
    public static final class_2248 gungnirHull = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("shooting_star_demo", "gungnir_hull"),
            new HullBlock(class_4970.class_2251.method_9637()
                    .method_9629(150.0f, 3600.0f)
                    .method_31710(class_3620.field_16009)
                    .method_9626(class_2498.field_22150)
                    .method_29292()
                    .method_26235(class_2246::method_26114)
                    .method_50012(class_3619.field_15972)));

    /**
     * The method_9631 function returns 12 for every state, and the method_26249 predicate returns
     * true for every state, level and position.
     */
    public static final class_2248 gungnirSeam = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("shooting_star_demo", "gungnir_seam"),
            new StarGlowBlock(class_4970.class_2251.method_9637()
                    .method_9629(50.0f, 1200.0f)
                    .method_31710(class_3620.field_15987)
                    .method_9626(class_2498.field_22150)
                    .method_9631(state -> 12)
                    .method_26249((state, level, pos) -> true)
                    .method_29292()
                    .method_26235(class_2246::method_26114)
                    .method_50012(class_3619.field_15972)));

    /**
     * Matches gungnirSeam except for its class_3620 and class_2498 values and a method_9631 result
     * of 15.
     */
    public static final class_2248 starCore = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("shooting_star_demo", "star_core"),
            new StarGlowBlock(class_4970.class_2251.method_9637()
                    .method_9629(50.0f, 1200.0f)
                    .method_31710(class_3620.field_16014)
                    .method_9626(class_2498.field_27197)
                    .method_9631(state -> 15)
                    .method_26249((state, level, pos) -> true)
                    .method_29292()
                    .method_26235(class_2246::method_26114)
                    .method_50012(class_3619.field_15972)));

    /**
     * A plain class_2248 rather than a subclass. Its settings match starCore's except that
     * method_9631 returns 10.
     */
    public static final class_2248 starTrace = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("shooting_star_demo", "star_trace"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_9629(50.0f, 1200.0f)
                    .method_31710(class_3620.field_16014)
                    .method_9626(class_2498.field_27197)
                    .method_9631(state -> 10)
                    .method_26249((state, level, pos) -> true)
                    .method_29292()
                    .method_26235(class_2246::method_26114)
                    .method_50012(class_3619.field_15972)));

    /**
     * method_51520 takes a function of state instead of the fixed value the others pass to
     * method_31710, so each state gets its own class_3620. For example, a state with hue 3 maps to
     * colors[3], which is field_15997.
     */
    public static final class_2248 latticeEdge = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("shooting_star_demo", "lattice_edge"),
            new HueBlock(class_4970.class_2251.method_9637()
                    .method_9629(50.0f, 1200.0f)
                    .method_51520(state -> HueBlock.colors[state.method_11654(HueBlock.hue)])
                    .method_9626(class_2498.field_27197)
                    .method_9631(state -> 12)
                    .method_26249((state, level, pos) -> true)
                    .method_29292()
                    .method_26235(class_2246::method_26114)
                    .method_50012(class_3619.field_15972)));

    private StarBlocks() {}

    // Touches the class so the static fields register on mod init.
    public static void init() {}

    // Block whose map colour follows its hue property.
    public static final class HueBlock extends class_2248 {
        /**
         * The range 0 to 6 inclusive gives seven values, one for each colors entry. Growing either
         * the range or the array without the other breaks the index lookup in latticeEdge's
         * method_51520 function.
         */
        public static final class_2758 hue = class_2758.method_11867("hue", 0, 6);
        static final class_3620[] colors = {class_3620.field_16020, class_3620.field_15987,
                class_3620.field_16010, class_3620.field_15997, class_3620.field_16024,
                class_3620.field_15984, class_3620.field_16014};

        public HueBlock(class_4970.class_2251 settings) {
            super(settings);
            // Sets the default state's hue to 0, so method_9564 on this block gives hue 0.
            // stateFor starts from that state.
            method_9590(field_10647.method_11664().method_11657(hue, 0));
        }

        /**
         * Adding hue here is what gives this block's states the property, and both method_11657
         * calls and the method_11654 lookup depend on it.
         */
        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(hue);
        }

        /**
         * Math.floorMod keeps every int, negative ones included, inside 0 to 6. For example, 9
         * gives hue 2 and -1 gives hue 6. The result always starts from latticeEdge's default
         * state, whatever block the caller has in mind.
         */
        public static class_2680 stateFor(int index) {
            return latticeEdge.method_9564().method_11657(hue, Math.floorMod(index, 7));
        }
    }
}
