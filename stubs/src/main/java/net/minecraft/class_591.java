// Stand-in for Minecraft's player model (intermediary class_591): poses the arms from a player render state.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_591 extends class_572 {
    /** Sets the pose for the render state: arms hanging down. */
    public void method_62110(class_10055 state) {
        for (class_630 arm : new class_630[]{field_3401, field_27433}) {
            arm.field_3654 = 0;
            arm.field_3675 = 0;
            arm.field_3674 = 0;
        }
        Mixins.tail(this, "method_62110", state);
    }
}
