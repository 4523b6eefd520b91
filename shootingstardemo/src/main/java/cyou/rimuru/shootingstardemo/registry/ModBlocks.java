/*
 * Creates and registers the demo's five blocks as static fields, each with its own id, constructor
 * and settings chain. It also defines HueBlock, a block whose seven-value hue property picks its
 * colour value from HUE_COLORS. The fields are built when the class first loads, which a call to
 * the empty init triggers. ModItems wraps each field in a placeable item, and HueBlock.stateForHue
 * reads LATTICE_EDGE_BLOCK, so both depend on this class having loaded.
 */
package cyou.rimuru.shootingstardemo.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_2960;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class ModBlocks {
    /**
     * Built through NetheriteMiningBlock::new, the only block here whose mining speed depends on a
     * tag on the tool. It also takes 150.0F as its first strength value where the others take
     * 50.0F.
     */
    public static final class_2248 GUNGNIR_HULL_BLOCK = class_2246.method_63053(
        class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("shooting_star_demo", "gungnir_hull")),
        NetheriteMiningBlock::new,
        class_4970.class_2251.method_9637()
            .method_9629(150.0F, 3600.0F)
            .method_31710(class_3620.field_16009)
            .method_9626(class_2498.field_22150)
            .method_29292()
            .method_26235((state, world, pos, type) -> class_2246.method_26114(state, world, pos, type))
            .method_50012(class_3619.field_15972)
    );
    /**
     * Shares ConnectorBlock with STAR_CORE_BLOCK but is a separate instance, so seams join only to
     * seams.
     */
    public static final class_2248 GUNGNIR_SEAM_BLOCK = class_2246.method_63053(
        class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("shooting_star_demo", "gungnir_seam")),
        ConnectorBlock::new,
        class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F)
            .method_31710(class_3620.field_15987)
            .method_9626(class_2498.field_22150)
            .method_9631(state -> 12)
            .method_26249((state, world, pos) -> true)
            .method_29292()
            .method_26235((state, world, pos, type) -> class_2246.method_26114(state, world, pos, type))
            .method_50012(class_3619.field_15972)
    );
    /**
     * Same chain as the seam apart from the colour, the sound group and a constant 15 where the
     * seam passes 12.
     */
    public static final class_2248 STAR_CORE_BLOCK = class_2246.method_63053(
        class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("shooting_star_demo", "star_core")),
        ConnectorBlock::new,
        class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F)
            .method_31710(class_3620.field_16014)
            .method_9626(class_2498.field_27197)
            .method_9631(state -> 15)
            .method_26249((state, world, pos) -> true)
            .method_29292()
            .method_26235((state, world, pos, type) -> class_2246.method_26114(state, world, pos, type))
            .method_50012(class_3619.field_15972)
    );
    /**
     * Uses the plain class_2248 constructor, so it has neither side properties nor a hue.
     */
    public static final class_2248 STAR_TRACE_BLOCK = class_2246.method_63053(
        class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("shooting_star_demo", "star_trace")),
        class_2248::new,
        class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F)
            .method_31710(class_3620.field_16014)
            .method_9626(class_2498.field_27197)
            .method_9631(state -> 10)
            .method_26249((state, world, pos) -> true)
            .method_29292()
            .method_26235((state, world, pos, type) -> class_2246.method_26114(state, world, pos, type))
            .method_50012(class_3619.field_15972)
    );
    /**
     * The colour lambda indexes HUE_COLORS with the state's HUE value. That value can only be 0 to
     * 6, so the index stays within the array's seven entries.
     */
    public static final class_2248 LATTICE_EDGE_BLOCK = class_2246.method_63053(
        class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("shooting_star_demo", "lattice_edge")),
        HueBlock::new,
        class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F)
            .method_29292()
            .method_51520(state -> HueBlock.HUE_COLORS[state.method_11654(HueBlock.HUE)])
            .method_9626(class_2498.field_27197)
            .method_9631(state -> 12)
            .method_26249((state, world, pos) -> true)
            .method_26235((state, world, pos, type) -> class_2246.method_26114(state, world, pos, type))
            .method_50012(class_3619.field_15972)
    );

    private ModBlocks() {
    }

    /**
     * Has no body. Calling it still runs this class's static initialisers, which create and
     * register every block above.
     */
    public static void init() {
    }

    public static final class HueBlock extends class_2248 {
        /**
         * Builds a HueBlock from settings, and method_53969 returns it as this block's codec.
         */
        public static final MapCodec<HueBlock> CODEC = method_54094(HueBlock::new);
        /**
         * Integer property from 0 to 6 inclusive: seven values, one per entry of HUE_COLORS.
         */
        public static final class_2758 HUE = class_2758.method_11867("hue", 0, 6);
        /**
         * Indexed directly by HUE, so the entry order decides which colour each hue shows, and the
         * length must stay at seven.
         */
        static final class_3620[] HUE_COLORS = new class_3620[]{
            class_3620.field_16020,
            class_3620.field_15987,
            class_3620.field_16010,
            class_3620.field_15997,
            class_3620.field_16024,
            class_3620.field_15984,
            class_3620.field_16014
        };

        public HueBlock(class_4970.class_2251 settings) {
            super(settings);
            // The default state carries hue 0, and so the colour in HUE_COLORS[0].
            this.method_9590(this.field_10647.method_11664().method_11657(HUE, 0));
        }

        protected MapCodec<? extends class_2248> method_53969() {
            return CODEC;
        }

        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(HUE);
        }

        public static class_2680 stateForHue(int hue) {
            // floorMod wraps any int, negatives included, into 0..6: 9 gives 2 and -1 gives 6, so
            // callers can pass an unbounded counter. The result is always a LATTICE_EDGE_BLOCK
            // state, whichever HueBlock instance exists.
            return ModBlocks.LATTICE_EDGE_BLOCK.method_9564().method_11657(HUE, Math.floorMod(hue, 7));
        }
    }
}
