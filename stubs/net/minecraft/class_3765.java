// Stand-in for Minecraft's Raid (class_3765): a raid's id, center, status and counters.
package net.minecraft;

public class class_3765 {
	private final int id;
	private class_2338 center;
	private String status = "ongoing";
	private long ticksActive;
	private int badOmenLevel = 1;

	public class_3765(int id, class_2338 center) {
		this.id = id;
		this.center = center;
	}

	public class_3765(class_2487 nbt) {
		this.id = nbt.method_10550("Id");
		this.center = new class_2338(nbt.method_10550("CX"), nbt.method_10550("CY"), nbt.method_10550("CZ"));
		this.status = nbt.method_10558("Status");
		this.ticksActive = nbt.method_10537("TicksActive");
		this.badOmenLevel = nbt.method_10550("BadOmenLevel");
	}

	public int getRaidId() {
		return this.id;
	}

	public class_2338 getCenter() {
		return this.center;
	}

	public int getBadOmenLevel() {
		return this.badOmenLevel;
	}

	public void setBadOmenLevel(int level) {
		this.badOmenLevel = level;
	}

	/**
	 * Any status other than "ongoing" counts as stopped here, so a "victory" or "loss" read from
	 * NBT also reads as stopped; vanilla's hasStopped is true only for the stopped status.
	 */
	public boolean hasStopped() {
		return !"ongoing".equals(this.status);
	}

	// tick: an ongoing raid ends after 48000 ticks (vanilla's time limit)
	public void tick() {
		if (this.hasStopped()) {
			return;
		}
		this.ticksActive++;
		if (this.ticksActive >= 48000L) {
			this.status = "stopped";
		}
	}

	public class_2487 writeNbt(class_2487 nbt) {
		nbt.method_10569("Id", this.id);
		nbt.method_10582("Status", this.status);
		nbt.method_10544("TicksActive", this.ticksActive);
		nbt.method_10569("BadOmenLevel", this.badOmenLevel);
		nbt.method_10569("CX", this.center.method_10263());
		nbt.method_10569("CY", this.center.method_10264());
		nbt.method_10569("CZ", this.center.method_10260());
		return nbt;
	}
}
