// Stand-in for Minecraft's camera (intermediary class_4184): where the frame is seen from; only the members this mod calls.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;
import standin.GameLog;

public class class_4184 {
    /** Third person: the camera is away from the focused entity. */
    private boolean field_18719;
    private class_243 field_18712 = class_243.field_1353;
    private float field_18717;
    private float field_18718;
    /** Whether the hooks moved the camera in the last frame. */
    private boolean moved;

    /**
     * Once a frame: the camera at the focused entity's eyes, turned as it looks; in third person moved back four blocks
     * (turned round first when the view is inverted), stopping short of a block in the way. Then the TAIL hooks; prints when
     * they start moving the camera elsewhere and when it is back with the entity.
     */
    public void method_19321(class_1937 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.field_18719 = thirdPerson;
        method_19325(focused.method_5705(tickDelta), focused.method_5695(tickDelta));
        method_19322(focused.method_5836(tickDelta));
        if (thirdPerson) {
            if (inverseView) method_19325(field_18718 + 180.0F, -field_18717);
            double p = Math.toRadians(field_18717), w = Math.toRadians(-field_18718);
            class_243 back = new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p)).method_1021(-4.0);
            class_239 hit = area.raycastBlocks(field_18712, field_18712.method_1019(back), false);
            double distance = hit.method_17783() == class_239.class_240.field_1332
                    ? Math.max(0.0, Math.sqrt(hit.method_17784().method_1025(field_18712)) - 0.1) : 4.0;
            method_19322(field_18712.method_1019(back.method_1021(distance / 4.0)));
        }
        class_243 followed = field_18712;
        float yaw = field_18718, pitch = field_18717;
        Mixins.tail(this, "method_19321", area, focused, thirdPerson, inverseView, tickDelta);
        boolean movedNow = !field_18712.equals(followed) || field_18718 != yaw || field_18717 != pitch || field_18719 != thirdPerson;
        if (movedNow != moved) GameLog.print("camera", movedNow ? String.format("moved by the mod to %s yaw %.1f pitch %.1f%s",
                field_18712, field_18718, field_18717, field_18719 ? " (third person)" : "") : "back with " + focused);
        moved = movedNow;
    }

    protected void method_19322(class_243 position) {
        this.field_18712 = position;
    }

    protected void method_19325(float yaw, float pitch) {
        this.field_18718 = yaw;
        this.field_18717 = pitch;
    }

    public class_243 method_71156() {
        return field_18712;
    }

    public float method_19330() {
        return field_18718;
    }

    public float method_19329() {
        return field_18717;
    }

    public boolean method_19333() {
        return field_18719;
    }
}
