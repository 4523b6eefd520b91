// Stand-in for Minecraft's avatar-like entity (intermediary class_11890): the entities drawn with a player model.
package net.minecraft;

import java.util.UUID;

public abstract class class_11890 extends class_1309 {
    protected class_11890(class_1299<?> type, class_1937 world, float maxHealth, UUID uuid) {
        super(type, world, maxHealth, uuid);
    }
}
