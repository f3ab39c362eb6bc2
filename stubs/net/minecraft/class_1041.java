// Stand-in for Minecraft's Window (class_1041): framebuffer size and GUI scale, giving the scaled size the HUD lays out in.
package net.minecraft;

public class class_1041 {
	private int framebufferWidth;
	private int framebufferHeight;
	private double scaleFactor;
	private int scaledWidth;
	private int scaledHeight;

	public class_1041(int framebufferWidth, int framebufferHeight) {
		setFramebufferSize(framebufferWidth, framebufferHeight);
	}

	// Resizes the window and picks the automatic GUI scale, as the client does on a resize.
	public void setFramebufferSize(int width, int height) {
		framebufferWidth = width;
		framebufferHeight = height;
		method_15997(method_4476());
	}

	// calculateScaleFactor for the automatic GUI scale (0) without a forced Unicode font: the largest scale that keeps
	// the scaled size at least 320x240
	public int method_4476() {
		int scale = 1;
		while (scale < framebufferWidth && scale < framebufferHeight
				&& framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
			scale++;
		}
		return scale;
	}

	public void method_15997(double scaleFactor) {
		this.scaleFactor = scaleFactor;
		scaledWidth = (int) Math.ceil(framebufferWidth / scaleFactor);
		scaledHeight = (int) Math.ceil(framebufferHeight / scaleFactor);
	}

	public double method_4495() {
		return scaleFactor;
	}

	public int method_4486() {
		return scaledWidth;
	}

	public int method_4502() {
		return scaledHeight;
	}
}
