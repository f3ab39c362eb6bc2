// Stand-in for Minecraft's KeyboardInput (class_743): reads the movement key bindings into the Input each tick.
package net.minecraft;

public class class_743 extends class_744 {
	private final class_315 field_3902;

	public class_743(class_315 settings) {
		this.field_3902 = settings;
	}

	private static float getMovementMultiplier(boolean positive, boolean negative) {
		if (positive == negative) {
			return 0.0f;
		}
		return positive ? 1.0f : -1.0f;
	}

	/**
	 * Ignores both arguments; vanilla scales both movement values by slowDownFactor when slowDown
	 * is true.
	 */
	@Override
	public void method_3129(boolean slowDown, float slowDownFactor) {
		field_3910 = field_3902.field_1894.method_1434();
		field_3909 = field_3902.field_1881.method_1434();
		field_3908 = field_3902.field_1913.method_1434();
		field_3906 = field_3902.field_1849.method_1434();
		field_3905 = getMovementMultiplier(field_3910, field_3909);
		field_3907 = getMovementMultiplier(field_3908, field_3906);
		field_3904 = field_3902.field_1903.method_1434();
		field_3903 = field_3902.field_1832.method_1434();
	}
}
