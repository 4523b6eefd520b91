// Stand-in for Minecraft's chunk ticket type (intermediary class_3230): expiry (0 = never) and flags (2 = loads chunks).
package net.minecraft;

public final class class_3230 {
    static final int FLAG_LOADING = 2;

    final long expiryTicks;
    final int flags;

    public class_3230(long expiryTicks, int flags) {
        this.expiryTicks = expiryTicks;
        this.flags = flags;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_55881.method_10221(this);
        return id == null ? "ticket type" : id.toString();
    }
}
