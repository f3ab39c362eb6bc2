// Stand-in for Minecraft's CommandRegistryAccess (class_7157): handed to command registration; the mod's commands look nothing up in it.
package net.minecraft;

/**
 * Empty here; Minecraft's version gives registry lookups.
 */
public class class_7157 {
}
