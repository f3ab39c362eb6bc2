// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player, with its movement input.
package net.minecraft;

public class class_746 extends class_742 {
	// Set to a KeyboardInput when the client joins a world, as vanilla's game join does.
	public class_744 field_3913;

	public class_746(class_638 world, class_634 networkHandler) {
		super(world, networkHandler.method_2879());
	}
}
