// Stand-in for Minecraft's ender dragon part (intermediary class_1508): a piece of the dragon that points to it.
package net.minecraft;

public class class_1508 extends class_1297 {
    public final class_1510 field_7007;
    private final String name;

    public class_1508(class_1510 owner, String name) {
        super(owner.method_5864(), owner.method_73183());
        this.field_7007 = owner;
        this.name = name;
    }

    @Override
    public String toString() {
        return field_7007 + "/" + name;
    }
}
