// Stand-in for Minecraft's living entity (intermediary class_1309): health, damage, death, status effects, attributes, hands.
package net.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import standin.GameLog;

public class class_1309 extends class_1297 {
    private final float maxHealth;
    private float health;
    /** Hurt cooldown: while above 10, only damage above the last hit gets through. */
    public int field_6008;
    /** Ticks left of the hurt animation: 10 when damaged. */
    public int field_6235;
    /** Head yaw, this tick's and the last. */
    public float field_6241, field_6259;
    private float lastDamage;
    /** The last hit's direction (see method_48157). */
    float hurtYaw;
    private boolean dead;
    private boolean gliding;
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1320, class_1324> attributes = new HashMap<>();
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;

    /** Host side: a living entity (a mob) of the given type and health. */
    public class_1309(class_1299<?> type, class_1937 world, float maxHealth) {
        this(type, world, maxHealth, null);
    }

    protected class_1309(class_1299<?> type, class_1937 world, float maxHealth, UUID uuid) {
        super(type, world, uuid);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float method_6032() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0;
    }

    public boolean method_29504() {
        return health <= 0;
    }

    /** The direction the last hit came from: its angle on the ground from +X, in degrees, less the entity's yaw (0 its left, 90 ahead). */
    public float method_48157() {
        return hurtYaw;
    }

    public void method_6033(float health) {
        this.health = Math.max(0, Math.min(health, maxHealth));
    }

    protected boolean isInvulnerableTo(class_1282 source) {
        return false;
    }

    /** Damages through a source: hurt cooldown, Resistance, health; death at zero. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (method_31481() || dead || health <= 0 || isInvulnerableTo(source)) return false;
        float applied = amount;
        if (field_6008 > 10) {
            if (amount <= lastDamage) return false;
            applied = amount - lastDamage;
        } else {
            field_6008 = 20;
        }
        lastDamage = amount;
        class_1293 resistance = effects.get(class_1294.field_5907);
        if (resistance != null) applied *= Math.max(0, 1 - 0.2F * (resistance.amplifier() + 1));
        health = Math.max(0, health - applied);
        field_6235 = 10;
        if (source.source != null) {
            class_243 from = source.source.method_73189();
            hurtYaw = class_3532.method_15393((float) Math.toDegrees(Math.atan2(from.field_1350 - method_23321(),
                    from.field_1352 - method_23317())) - method_36454());
        }
        GameLog.print("damage", this + " took " + applied + " from " + source + ", health " + health + "/" + maxHealth);
        if (health <= 0) method_6078(source);
        return true;
    }

    /** Dies: printed once; a mob leaves the world, a player stays (dead) until the host respawns it. */
    public void method_6078(class_1282 source) {
        if (dead) return;
        dead = true;
        GameLog.print("death", this + " was killed by " + source);
        if (!(this instanceof class_1657)) method_5650(class_5529.field_26998);
    }

    public boolean method_6092(class_1293 effect) {
        class_1293 old = effects.get(effect.type());
        if (old != null && (old.amplifier() > effect.amplifier()
                || old.amplifier() == effect.amplifier() && old.duration() >= effect.duration())) return false;
        effects.put(effect.type(), effect);
        return true;
    }

    /** Host side: the active status effects. */
    public Map<class_1291, class_1293> getEffects() {
        return Map.copyOf(effects);
    }

    public class_1324 method_5996(class_1320 attribute) {
        return attributes.computeIfAbsent(attribute, class_1324::new);
    }

    public boolean method_6128() {
        return gliding;
    }

    public void method_66281() {
        gliding = false;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    /** The stack in {@code hand}. */
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? mainHand : offHand;
    }

    /** Swings {@code hand}. */
    public void method_6104(class_1268 hand) {
        standin.GameLog.print("entity", this + " swings its " + (hand == class_1268.field_5808 ? "main" : "off") + " hand");
    }

    /** Host side: puts a stack in the main hand. */
    public void setMainHand(class_1799 stack) {
        this.mainHand = stack;
    }

    /** Host side: puts a stack in the off hand. */
    public void setOffHand(class_1799 stack) {
        this.offHand = stack;
    }

    /** Gravity attribute (with its modifiers); Slow Falling caps it while falling. */
    @Override
    protected double gravity() {
        double g = method_5996(class_5134.field_49078).value();
        return effects.containsKey(class_1294.field_5906) && method_18798().field_1351 <= 0 ? Math.min(g, 0.01) : g;
    }

    @Override
    void tick() {
        if (field_6008 > 0) field_6008--;
        if (field_6235 > 0) field_6235--;
        for (Iterator<class_1293> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tickDown()) it.remove();
        }
        super.tick();
    }
}
