// Stand-in for Minecraft's HeightLimitView (class_5539): the vertical range of a world.
package net.minecraft;

public interface class_5539 {
	// getHeight
	int method_31605();

	int method_31607();

	default int method_31600() {
		return this.method_31607() + this.method_31605();
	}

	// isOutOfHeightLimit
	default boolean method_31606(class_2338 pos) {
		return pos.method_10264() < this.method_31607() || pos.method_10264() >= this.method_31600();
	}
}
