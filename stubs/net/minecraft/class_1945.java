// Stand-in for Minecraft's ModifiableWorld (class_1945): block and entity changes.
package net.minecraft;

public interface class_1945 {
	boolean method_8652(class_2338 pos, class_2680 state, int flags);

	default boolean method_8649(class_1297 entity) {
		return false;
	}
}
