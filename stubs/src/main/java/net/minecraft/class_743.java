// Stand-in for Minecraft's keyboard movement input (intermediary class_743): the movement key bindings read each tick; only the members this mod calls.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_743 extends class_744 {
    private final class_315 options;

    public class_743(class_315 options) {
        this.options = options;
    }

    @Override
    public void method_3129() {
        field_54155 = new class_10185(options.field_1894.method_1434(), options.field_1881.method_1434(),
                options.field_1913.method_1434(), options.field_1849.method_1434(), options.field_1903.method_1434(),
                options.field_1832.method_1434(), options.field_1867.method_1434());
        float forward = axis(field_54155.forward(), field_54155.backward());
        float sideways = axis(field_54155.left(), field_54155.right());
        float length = (float) Math.sqrt(forward * forward + sideways * sideways);
        field_55868 = length == 0 ? class_241.field_1340 : new class_241(sideways / length, forward / length);
        // Runs the TAIL hooks by an explicit call in this stub, whereas the game's class makes no
        // such call and Mixin injects its hooks instead.
        Mixins.tail(this, "method_3129");
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
