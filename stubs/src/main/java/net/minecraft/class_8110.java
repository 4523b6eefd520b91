// Stand-in for Minecraft's damage type (intermediary class_8110): the message id of a kind of damage.
package net.minecraft;

public record class_8110(String msgId) {
}
