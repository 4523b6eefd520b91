// Stand-in for Minecraft's item stack (intermediary class_1799): an item and a count.
package net.minecraft;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    /**
     * The count is fixed when the stack is built in this stub, while a Minecraft item stack's
     * count can change afterwards.
     */
    private final int count;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** The stack's name: its item's translated name. */
    public class_2561 method_7964() {
        return class_2561.method_43471(method_7909().method_7876());
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(class_7923.field_41178.method_10221(method_7909()));
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
