// Stand-in for Minecraft's Mouse (class_312): the cursor position in window pixels, set by the host.
package net.minecraft;

public class class_312 {
	private double y;

	public double method_1604() {
		return y;
	}

	/**
	 * x is dropped; unlike Minecraft's Mouse, there is no getX.
	 */
	public void setPosition(double x, double y) {
		this.y = y;
	}
}
