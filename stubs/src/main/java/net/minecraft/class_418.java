// Stand-in for Minecraft's death screen (intermediary class_418): the screen shown when the player dies; only the members this mod calls.
package net.minecraft;

public class class_418 extends class_437 {
    public class_418(class_2561 message) {
        super(message);
    }
}
