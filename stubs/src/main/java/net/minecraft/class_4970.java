// Stand-in for Minecraft's abstract block (intermediary class_4970) and its settings builder (class_2251): only the members this mod calls.
package net.minecraft;

import java.util.function.Function;
import java.util.function.ToIntFunction;

public abstract class class_4970 {
    final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    /** (state, world, pos) -> boolean, e.g. emissive lighting. */
    @FunctionalInterface
    public interface class_4973 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos);
    }

    /** (state, world, pos, type) -> boolean, e.g. whether an entity type may spawn on it. */
    @FunctionalInterface
    public interface class_4972<A> {
        boolean test(class_2680 state, class_1922 world, class_2338 pos, A type);
    }

    public static final class class_2251 {
        float hardness;
        float resistance;
        boolean requiresTool;
        boolean air;
        class_3610 fluid;
        /**
         * No map colour by default here (null), unlike Minecraft, whose settings start with the
         * clear map colour.
         */
        Function<class_2680, class_3620> mapColor = state -> null;
        /**
         * Null until set in this stub, unlike Minecraft, where settings start with the stone sound
         * group.
         */
        class_2498 soundGroup;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_4973 emissiveLighting = (state, world, pos) -> false;
        /**
         * Allows every entity type by default here, unlike Minecraft, whose default needs a solid
         * full top face and low luminance.
         */
        class_4972<class_1299<?>> allowsSpawning = (state, world, pos, type) -> true;
        class_3619 pistonBehavior = class_3619.field_15974;
        class_5321<class_2248> registryKey;

        private class_2251() {
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        public class_2251 method_31710(class_3620 color) {
            this.mapColor = state -> color;
            return this;
        }

        public class_2251 method_51520(Function<class_2680, class_3620> color) {
            this.mapColor = color;
            return this;
        }

        public class_2251 method_9626(class_2498 soundGroup) {
            this.soundGroup = soundGroup;
            return this;
        }

        public class_2251 method_29292() {
            this.requiresTool = true;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        public class_2251 method_26249(class_4973 predicate) {
            this.emissiveLighting = predicate;
            return this;
        }

        public class_2251 method_26235(class_4972<class_1299<?>> predicate) {
            this.allowsSpawning = predicate;
            return this;
        }

        public class_2251 method_50012(class_3619 behavior) {
            this.pistonBehavior = behavior;
            return this;
        }

        class_2251 air() {
            this.air = true;
            return this;
        }

        class_2251 fluid(class_3610 fluid) {
            this.fluid = fluid;
            return this;
        }
    }
}
