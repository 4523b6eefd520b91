// Stand-in for Minecraft's block sound group (intermediary class_2498): only the groups this mod names.
package net.minecraft;

public final class class_2498 {
    public static final class_2498 field_22150 = new class_2498("netherite_block");
    public static final class_2498 field_27197 = new class_2498("amethyst_block");

    private final String name;

    private class_2498(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
