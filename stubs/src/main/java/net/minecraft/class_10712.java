// Stand-in for Minecraft's tooltip display component (intermediary class_10712): which tooltip parts are shown; nothing of it is read here.
package net.minecraft;

public final class class_10712 {
    public class_10712() {
    }
}
