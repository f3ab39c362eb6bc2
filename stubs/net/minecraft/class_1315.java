// Stand-in for Minecraft's EntityData (class_1315): marker for data shared by a spawned group of mobs.
package net.minecraft;

public interface class_1315 {
}
