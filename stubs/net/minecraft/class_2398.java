// Stand-in for Minecraft's ParticleTypes (class_2398): the particles the mod spawns.
package net.minecraft;

public final class class_2398 {
	public static final class_2400 field_11201 = new class_2400(new class_2960("heart"));
	public static final class_2400 field_11249 = new class_2400(new class_2960("witch"));

	private class_2398() {
	}
}
