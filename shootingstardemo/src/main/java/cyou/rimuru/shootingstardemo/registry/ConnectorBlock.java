/*
 * A block with one boolean property per side, each recording whether the neighbour on that side is
 * the same block. The constructor makes the default state with every side false. method_9605 fills
 * in all sides at once through updateConnections, reading the world at ctx's position. After that,
 * method_9559 keeps just the side facing a changed neighbour up to date.
 */
package cyou.rimuru.shootingstardemo.registry;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_10225;
import net.minecraft.class_1750;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2429;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

public class ConnectorBlock extends class_2248 {
    public ConnectorBlock(class_4970.class_2251 settings) {
        super(settings);
        class_2680 state = this.field_10647.method_11664();
        // Every side starts unconnected, so a state that has not yet been checked against its
        // surroundings shows no links.
        for (class_2746 property : class_2429.field_11329.values()) {
            state = state.method_11657(property, false);
        }
        this.method_9590(state);
    }

    /**
     * Declares exactly the side properties that the constructor and both update paths write, taken
     * from the same map class_2429.field_11329.
     */
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2429.field_11329.values().toArray(new class_2746[0]));
    }

    public class_2680 method_9605(class_1750 ctx) {
        return updateConnections(this.method_9564(), ctx.method_8037(), ctx.method_8045()::method_8320);
    }

    /**
     * Only the property for the changed side is recomputed, set true when neighborState is this
     * very block. GUNGNIR_SEAM_BLOCK and STAR_CORE_BLOCK are separate instances, so each links
     * only to its own kind.
     */
    protected class_2680 method_9559(class_2680 state, class_4538 world, class_10225 tickView, class_2338 pos, class_2350 direction, class_2338 neighborPos, class_2680 neighborState, class_5819 random) {
        return state.method_11657(class_2429.field_11329.get(direction), neighborState.method_27852(this));
    }

    // Sets each side's property to whether the neighbour on that side is the same block.
    public static class_2680 updateConnections(class_2680 state, class_2338 pos, Function<class_2338, class_2680> function) {
        // States of any other block pass through unchanged, so callers may pass arbitrary states
        // without checking first.
        if (!(state.method_26204() instanceof ConnectorBlock)) {
            return state;
        }

        // Each side asks function for the state one step from pos in that direction, so function
        // must answer for every neighbouring position.
        for (Map.Entry<class_2350, class_2746> entry : class_2429.field_11329.entrySet()) {
            state = state.method_11657(entry.getValue(), function.apply(pos.method_10093(entry.getKey())).method_27852(state.method_26204()));
        }

        return state;
    }
}
