// Stand-in for Minecraft's SoundEvent (class_3414): a sound id with its hearing range.
package net.minecraft;

public class class_3414 {
	private final class_2960 id;
	private final float distanceToTravel;
	private final boolean staticDistance;

	private class_3414(class_2960 id, float distanceToTravel, boolean staticDistance) {
		this.id = id;
		this.distanceToTravel = distanceToTravel;
		this.staticDistance = staticDistance;
	}

	// of(id): range grows with volume (16 blocks at volume 1)
	public static class_3414 method_47908(class_2960 id) {
		return new class_3414(id, 16.0F, false);
	}

	// getId
	public class_2960 method_14833() {
		return id;
	}

	@Override
	public String toString() {
		return "SoundEvent[" + id + "]";
	}
}
