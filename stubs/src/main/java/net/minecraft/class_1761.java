// Stand-in for Minecraft's item group (intermediary class_1761), its builder (class_7913), entries (class_7704) and entry collector (class_7914).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

public final class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> icon;
    private final class_7914 entryCollector;

    private class_1761(class_2561 displayName, Supplier<class_1799> icon, class_7914 entryCollector) {
        this.displayName = displayName;
        this.icon = icon;
        this.entryCollector = entryCollector;
    }

    /** The group's title. */
    public class_2561 method_7737() {
        return displayName;
    }

    /** Host helper: the group's icon. */
    public class_1799 icon() {
        return icon.get();
    }

    /** Host helper: the group's items, from its collector and then the Fabric modify-entries listeners for its key. */
    public List<class_1792> collectEntries() {
        List<class_1792> items = new ArrayList<>();
        entryCollector.accept(new class_8128(), items::add);
        class_2960 id = class_7923.field_44687.method_10221(this);
        if (id != null) {
            class_5321<class_1761> key = class_5321.method_29179(class_7923.field_44687.key(), id);
            ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(items::add);
        }
        return items;
    }

    @Override
    public String toString() {
        return "ItemGroup{" + displayName.getString() + "}";
    }

    /** Adds items to a group's list. */
    public interface class_7704 {
        void method_45421(class_1792 item);
    }

    /** Fills a group's entries. */
    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 displayContext, class_7704 entries);
    }

    /** What the entries are collected for (features, permissions); nothing of it is read here. */
    public static final class class_8128 {
    }

    public static final class class_7913 {
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> icon = () -> class_1799.field_8037;
        private class_7914 entryCollector = (context, entries) -> { };

        public class_7913() {
        }

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> icon) {
            this.icon = icon;
            return this;
        }

        public class_7913 method_47317(class_7914 entryCollector) {
            this.entryCollector = entryCollector;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, icon, entryCollector);
        }
    }
}
