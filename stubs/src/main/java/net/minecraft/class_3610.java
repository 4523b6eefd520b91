// Stand-in for Minecraft's fluid state (intermediary class_3610): the fluid a block state holds, if any.
package net.minecraft;

/**
 * Three fixed states, without the level or falling properties of Minecraft's fluid states.
 */
public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(new class_3611(class_2960.method_60656("empty")));
    static final class_3610 WATER = new class_3610(new class_3611(class_2960.method_60656("water")));
    static final class_3610 LAVA = new class_3610(new class_3611(class_2960.method_60656("lava")));

    private final class_3611 fluid;

    private class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15769() {
        return this == EMPTY;
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        return tag.contains(fluid.id());
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
