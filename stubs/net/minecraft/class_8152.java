// Stand-in for Minecraft's Targeter (class_8152): an entity that may have an attack target.
package net.minecraft;

public interface class_8152 {
	class_1309 method_5968();
}
