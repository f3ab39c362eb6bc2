// Stand-in for Minecraft's BlockRenderView (class_1920): block view with light levels.
package net.minecraft;

public interface class_1920 extends class_1922 {
	// getLightLevel(LightType, pos): here the sky light (15 at or above the top block, else 0); no block light sources
	int getSkyLightLevel(class_2338 pos);
}
