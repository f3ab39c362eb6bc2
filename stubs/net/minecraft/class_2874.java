// Stand-in for Minecraft's DimensionType (class_2874): the few properties of a dimension the stand-in uses.
package net.minecraft;

public record class_2874(boolean comp_642, boolean hasFixedTime, int comp_651, int comp_652) {
	public static final class_2874 OVERWORLD = new class_2874(true, false, -64, 384);
	public static final class_2874 THE_NETHER = new class_2874(false, true, 0, 256);
	public static final class_2874 THE_END = new class_2874(false, true, 0, 256);

	// getSkyAngle(time): 0 at noon, 0.5 at midnight
	public float method_28528(long time) {
		// Ignores hasFixedTime; Minecraft uses the dimension's fixed time instead.
		double d = (time / 24000.0 - 0.25) - Math.floor(time / 24000.0 - 0.25);
		double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
		return (float) (d * 2.0 + e) / 3.0F;
	}
}
