// Stand-in for Minecraft's damage source (intermediary class_1282): damage type, direct source and attacker.
package net.minecraft;

public class class_1282 {
    private final class_6880<class_8110> type;
    /** The direct source: where the hit comes from. */
    final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
    }

    @Override
    public String toString() {
        return type.comp_349().msgId() + (attacker != null ? " by " + attacker : "");
    }
}
