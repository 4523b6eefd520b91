// Stand-in for Minecraft's concrete powder block (intermediary class_2292): a falling block that hardens into concrete.
package net.minecraft;

public class class_2292 extends class_2346 {
    public class_2292(class_4970.class_2251 settings) {
        super(settings);
    }
}
