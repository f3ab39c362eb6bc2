// Stand-in for Minecraft's LocalDifficulty (class_1266): the regional difficulty handed to a mob's spawn initialization, which reads none of it here.
package net.minecraft;

public class class_1266 {
}
