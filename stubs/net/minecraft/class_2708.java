// Stand-in for Minecraft's PlayerPositionLookS2CPacket (class_2708): a server teleport of the player, awaiting the client's confirm.
package net.minecraft;

public record class_2708(double x, double y, double z, float yaw, float pitch, int teleportId) implements class_2596<Object> {
}
