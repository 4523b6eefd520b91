// Stand-in for Minecraft's read-only block view (intermediary class_1922): only the members this mod calls.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_3610 method_8316(class_2338 pos);
}
