// Stand-in for Minecraft's block state (intermediary class_2680): an immutable block plus property values; only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.contains(class_7923.field_41175.method_10221(block));
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.type().cast(value);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.method_11898().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        if (values.get(property).equals(value)) return this;
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.field_10647.lookup(changed);
    }

    public class_3610 method_26227() {
        // Decided here only by the block's fixed fluid setting or the class_2741.field_12508
        // value, whereas Minecraft takes the fluid state from the block itself.
        if (block.settings.fluid != null) return block.settings.fluid;
        return Boolean.TRUE.equals(values.get(class_2741.field_12508)) ? class_3610.WATER : class_3610.EMPTY;
    }

    public boolean method_26215() {
        return block.settings.air;
    }

    /** Collision shape: a full cube for a solid block, empty for air and fluids (no partial shapes here). */
    public class_265 method_26202(class_1922 world, class_2338 pos, class_3726 context) {
        return class_1937.isSolid(this) ? class_265.FULL_CUBE : class_265.EMPTY;
    }

    /** No block in the stand-in carries a block entity. */
    public boolean method_31709() {
        return false;
    }

    public float method_26214(class_1922 world, class_2338 pos) {
        return block.settings.hardness;
    }

    /** Share of the block that {@code player} breaks in one tick of mining it. */
    public float method_26165(class_1657 player, class_1922 world, class_2338 pos) {
        return block.method_9594(this, player, world, pos);
    }

    /** Rotates the direction and axis values about the vertical axis. */
    public class_2680 method_26186(class_2470 rotation) {
        // Minecraft lets each block decide how its state rotates; this stub turns every direction-
        // or axis-valued property alike, so a rotated value that the property does not allow makes
        // method_11657 throw.
        class_2680 state = this;
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getValue() instanceof class_2350 direction) {
                state = state.withRaw(entry.getKey(), rotation.rotate(direction));
            } else if (entry.getValue() instanceof class_2350.class_2351 axis) {
                state = state.withRaw(entry.getKey(), rotation.rotate(axis));
            }
        }
        return state;
    }

    /** Mirrors the direction values. */
    public class_2680 method_26185(class_2415 mirror) {
        // As with rotation, Minecraft leaves mirroring to each block, while this stub mirrors
        // every direction-valued property and leaves all other values unchanged.
        class_2680 state = this;
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getValue() instanceof class_2350 direction) {
                state = state.withRaw(entry.getKey(), mirror.apply(direction));
            }
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private class_2680 withRaw(class_2769 property, Comparable value) {
        return method_11657(property, value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        if (values.isEmpty()) return block.toString();
        return block + values.entrySet().stream()
                .map(e -> e.getKey().method_11899() + "=" + ((class_2769) e.getKey()).nameOf(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
