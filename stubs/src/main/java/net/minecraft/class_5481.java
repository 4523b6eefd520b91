// Stand-in for Minecraft's ordered text (intermediary class_5481): a line of text ready to draw, such as one line of wrapped text.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** Host side: the line's plain text. */
    String text();

    /** Host side: the line's style (its font). */
    default class_2583 style() {
        return class_2583.field_24360;
    }
}
