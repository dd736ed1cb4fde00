// Stand-in for Minecraft's MouseButtonEvent (not the game's class): the position of a left click.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y) {
}
