// Stand-in for Minecraft's WorldView (class_4538): read access to a world's blocks, biomes, height and light.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
	class_2874 method_8597();

	boolean method_8608();

	int method_8624(class_2902.class_2903 heightmap, int x, int z);

	class_6880<class_1959> method_23753(class_2338 pos);

	class_5455 method_30349();

	// getAmbientDarkness: 0 at noon .. 11 at night
	int method_8594();

	// getLightLevel(pos): sky light reduced by the ambient darkness
	default int method_22339(class_2338 pos) {
		// Unlike vanilla, block light is ignored.
		return Math.max(0, this.getSkyLightLevel(pos) - this.method_8594());
	}
}
