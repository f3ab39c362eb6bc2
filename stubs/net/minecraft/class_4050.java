// Stand-in for Minecraft's EntityPose (class_4050).
package net.minecraft;

public enum class_4050 {
	field_18076, // STANDING
	field_18078, // SLEEPING
	field_18082 // DYING
}
