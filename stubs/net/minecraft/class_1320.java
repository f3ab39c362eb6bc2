// Stand-in for Minecraft's EntityAttribute (class_1320, with ClampedEntityAttribute's range): default value, range, translation key.
package net.minecraft;

public class class_1320 {
	private final String translationKey;
	private final double fallback;
	private final double minValue;
	private final double maxValue;

	public class_1320(String translationKey, double fallback, double min, double max) {
		if (min > max || fallback < min || fallback > max) {
			throw new IllegalArgumentException("Bad attribute range for " + translationKey);
		}
		this.translationKey = translationKey;
		this.fallback = fallback;
		this.minValue = min;
		this.maxValue = max;
	}

	// getDefaultValue
	public double method_6169() {
		return fallback;
	}

	// clamp to the range (NaN becomes the minimum, as ClampedEntityAttribute does)
	public double method_6165(double value) {
		return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
	}

	@Override
	public String toString() {
		return translationKey;
	}
}
