// Stand-in for Minecraft's DrawContext (class_332): records each draw call with the current matrix and render state instead of drawing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
	private final class_4587 matrices = new class_4587();
	public final List<Drawn> drawn = new ArrayList<>();

	public class_4587 method_51448() {
		return matrices;
	}

	public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		float[] c = RenderSystem.getShaderColor();
		int argb = Math.round(c[3] * 255) << 24 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
		// u, v, region and texture size are not recorded, so calls that differ only in them look
		// the same.
		record(Kind.TEXTURE, texture, x, y, width, height, argb, null);
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		record(Kind.FILL, null, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null);
	}

	public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		// Colours with almost no alpha are drawn opaque, as vanilla's TextRenderer does.
		if ((color & 0xFC000000) == 0) {
			color |= 0xFF000000;
		}
		int width = textRenderer.method_27525(text);
		record(Kind.TEXT, null, x, y, width, textRenderer.field_2000, color, text.getString());
		return x + width + (shadow ? 1 : 0);
	}

	private void record(Kind kind, class_2960 texture, int x, int y, int width, int height, int color, String text) {
		Matrix4f pose = new Matrix4f(matrices.method_23760().method_23761());
		drawn.add(new Drawn(kind, texture, x, y, width, height, color, text, pose, RenderSystem.getShaderColor(), RenderSystem.isBlendEnabled()));
	}

	public enum Kind {
		TEXTURE, FILL, TEXT
	}

	// color: the shader colour as ARGB for textures, the given ARGB for fills and text; text: the string drawn.
	public record Drawn(Kind kind, class_2960 texture, int x, int y, int width, int height, int color, String text, Matrix4f pose, float[] shaderColor,
			boolean blend) {
		// Screen position of the call's top-left corner after the matrix stack's transform.
		public Vector3f screenPos() {
			return pose.transformPosition(new Vector3f(x, y, 0.0f));
		}
	}
}
