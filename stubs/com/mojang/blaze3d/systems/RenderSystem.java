// Stand-in for Blaze3D's RenderSystem: keeps the blend and shader colour state that DrawContext records.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
	private static boolean blend;
	private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};

	private RenderSystem() {
	}

	/**
	 * This only sets a flag, while Blaze3D also enables GL blending.
	 */
	public static void enableBlend() {
		blend = true;
	}

	public static void disableBlend() {
		blend = false;
	}

	public static boolean isBlendEnabled() {
		return blend;
	}

	// nothing reads the blend function, so it is not kept
	public static void defaultBlendFunc() {
	}

	public static void setShaderColor(float red, float green, float blue, float alpha) {
		shaderColor[0] = red;
		shaderColor[1] = green;
		shaderColor[2] = blue;
		shaderColor[3] = alpha;
	}

	public static float[] getShaderColor() {
		return shaderColor.clone();
	}
}
