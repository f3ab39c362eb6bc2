// Stand-in for Minecraft's PlayerRespawnS2CPacket (class_2724): the client is moved into another world (a respawn or a change of dimension).
package net.minecraft;

public record class_2724(class_5321<class_1937> dimension) implements class_2596<Object> {
}
