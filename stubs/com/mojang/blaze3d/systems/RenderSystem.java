// Stand-in for Blaze3D's RenderSystem: keeps the blend and shader colour state that DrawContext records.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
	private static boolean blend;
	private static final int[] blendFunc = {1, 0, 1, 0};
	private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};

	private RenderSystem() {
	}

	public static void enableBlend() {
		blend = true;
	}

	public static void disableBlend() {
		blend = false;
	}

	public static boolean isBlendEnabled() {
		return blend;
	}

	// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO, as vanilla's blendFuncSeparate call
	public static void defaultBlendFunc() {
		blendFunc[0] = 770;
		blendFunc[1] = 771;
		blendFunc[2] = 1;
		blendFunc[3] = 0;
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
