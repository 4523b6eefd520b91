/*
 * A block whose states carry one boolean property per entry of class_2429.field_11329, each set by
 * comparing the neighbour in that direction with this block. Placement fills all of them at once
 * through withConnections, while method_9559 updates only the single property for the direction it
 * is given. method_9515 adds the same set of properties that the constructor clears, so the two
 * must use the same map.
 */
package cyou.rimuru.shootingstardemo.registry;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1750;
import net.minecraft.class_1936;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2429;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2769;
import net.minecraft.class_4970;

/** Block whose six facing properties record which neighbours are the same block. */
public class FacingBlock extends class_2248 {
    /**
     * Every facing property starts false in the default state, so a state that has not gone
     * through withConnections or method_9559 reports no matching neighbours.
     */
    public FacingBlock(class_4970.class_2251 settings) {
        super(settings);
        Collection<class_2746> facingProperties = class_2429.field_11329.values();
        class_2680 blockState = (class_2680)this.field_10647.method_11664();
        for (class_2746 property : facingProperties) {
            blockState = (class_2680)blockState.method_11657(property, false);
        }

        this.method_9590(blockState);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2429.field_11329.values().toArray(new class_2746[0]));
    }

    /**
     * Starts from the default state and looks up each neighbour through the context's method_8320,
     * so every direction's property is computed at placement.
     */
    public class_2680 method_9605(class_1750 ctx) {
        return withConnections(this.method_9564(), ctx.method_8037(), ctx.method_8045()::method_8320);
    }

    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 level, class_2338 pos, class_2338 neighborPos) {
        return (class_2680)state.method_11657((class_2769)class_2429.field_11329.get(direction), neighborState.method_27852(this));
    }

    /**
     * Returns state unchanged when its block is not a FacingBlock; otherwise, for each direction,
     * fetches the block at the adjacent position through function and compares it with state's own
     * block rather than with FacingBlock in general.
     */
    public static class_2680 withConnections(class_2680 state, class_2338 pos, Function<class_2338, class_2680> function) {
        if (!(state.method_26204() instanceof FacingBlock)) {
            return state;
        } else {
            for (Map.Entry<class_2350, class_2746> entry : class_2429.field_11329.entrySet()) {
                class_2338 blockPos = pos.method_10093((class_2350)entry.getKey());
                class_2680 blockState = (class_2680)function.apply(blockPos);
                state = (class_2680)state.method_11657((class_2769)entry.getValue(), blockState.method_27852(state.method_26204()));
            }

            return state;
        }
    }
}
