// Stand-in for Minecraft's HealthUpdateS2CPacket (class_2749): the player's health and food as sent to its client.
package net.minecraft;

public record class_2749(float health, int food, float saturation) implements class_2596<Object> {
}
