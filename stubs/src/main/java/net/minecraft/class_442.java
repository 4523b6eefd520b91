// Stand-in for Minecraft's title screen (intermediary class_442): the screen the game opens on start.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }
}
