// Stand-in for Minecraft's player (intermediary class_1657): name, abilities, game mode checks, mining.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class class_1657 extends class_11890 {
    private final String name;
    private final class_1656 abilities = new class_1656();

    protected class_1657(class_1299<?> type, class_1937 world, String name) {
        super(type, world, 20.0F, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    public class_1661 method_31548() {
        return new class_1661(this);
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /** Chat message, or action-bar text when {@code overlay}. */
    public abstract void method_7353(class_2561 text, boolean overlay);

    /** Whether the player is in creative mode. */
    public abstract boolean method_68878();

    @Override
    public abstract boolean method_7325();

    /** Harvests the blocks that need no tool, and those the held tool is right for. */
    public boolean method_7305(class_2680 state) {
        return !state.method_26204().settings.requiresTool || method_6047().method_7909().correctFor(state);
    }

    /** The held item's speed on the block (no enchantments or effects on mining are modelled). */
    public float method_7351(class_2680 state) {
        return method_6047().method_7909().miningSpeed(state);
    }

    @Override
    public float method_5751() {
        return 1.62F;
    }

    @Override
    protected boolean isInvulnerableTo(class_1282 source) {
        return abilities.field_7480;
    }

    @Override
    protected double gravity() {
        return abilities.field_7479 ? 0 : super.gravity();
    }

    @Override
    public String toString() {
        return name;
    }
}
