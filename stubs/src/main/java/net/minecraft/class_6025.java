// Stand-in for Minecraft's tameable (owned) entity (intermediary class_6025): only the owner members this mod reads.
package net.minecraft;

import java.util.UUID;

public interface class_6025 {
    /** Reference to the owner by UUID, or null when untamed. */
    Owner method_66287();

    /** The owner if it is in the world. */
    class_1297 method_35057();

    /** An owner reference (the game resolves it lazily). */
    final class Owner {
        private final UUID uuid;

        public Owner(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID method_66263() {
            return uuid;
        }
    }
}
