// Stand-in for Minecraft's player renderer (intermediary class_1007): fills a player's render state and poses the player model from it; nothing is drawn.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_1007 {
    private final class_591 model = new class_591();

    /** Fills the render state from the entity at this frame. */
    public void method_62604(class_11890 entity, class_10055 state, float tickDelta) {
        Mixins.tail(this, "method_62604", entity, state, tickDelta);
    }

    /** Host side: the frame's pass for one player: a new render state, filled, then the model posed from it; returns the model. */
    public class_591 render(class_11890 entity, float tickDelta) {
        class_10055 state = new class_10055();
        method_62604(entity, state, tickDelta);
        model.method_62110(state);
        return model;
    }
}
