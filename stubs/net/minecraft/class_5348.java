// Stand-in for Minecraft's StringVisitable (class_5348): something that has a plain string form.
package net.minecraft;

public interface class_5348 {
	String getString();
}
