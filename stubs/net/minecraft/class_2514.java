// Stand-in for Minecraft's AbstractNbtNumber (class_2514): base of the numeric NBT elements.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
	public abstract Number numberValue();

	public long longValue() {
		return numberValue().longValue();
	}

	public int intValue() {
		return numberValue().intValue();
	}

	public short shortValue() {
		return numberValue().shortValue();
	}

	public byte byteValue() {
		return numberValue().byteValue();
	}

	public double doubleValue() {
		return numberValue().doubleValue();
	}

	public float floatValue() {
		return numberValue().floatValue();
	}

	@Override
	public String method_10714() {
		return numberValue().toString();
	}

	@Override
	public boolean equals(Object o) {
		// Number.equals treats NaN as equal to itself and 0.0 as unequal to -0.0; Minecraft
		// compares with ==.
		return o != null && o.getClass() == getClass() && ((class_2514) o).numberValue().equals(numberValue());
	}

	@Override
	public int hashCode() {
		return numberValue().hashCode();
	}
}
