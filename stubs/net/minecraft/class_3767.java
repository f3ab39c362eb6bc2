// Stand-in for Minecraft's RaidManager (class_3767): the raids of a world, saved as the "raids" persistent state.
package net.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class class_3767 extends class_18 {
	private final Map<Integer, class_3765> field_16639 = new HashMap<>();
	private int field_16638;
	private int field_16637;

	public class_3767() {
		this.field_16638 = 1;
		this.method_80();
	}

	// nameFor: "raids", or "raids_end" in the end
	public static String nameFor(class_5321<class_1937> dimension) {
		return dimension.equals(class_1937.field_25181) ? "raids_end" : "raids";
	}

	public void tick() {
		this.field_16637++;
		Iterator<class_3765> it = this.field_16639.values().iterator();
		while (it.hasNext()) {
			class_3765 raid = it.next();
			if (raid.hasStopped()) {
				it.remove();
				this.method_80();
			} else {
				raid.tick();
			}
		}
		if (this.field_16637 % 200 == 0) {
			this.method_80();
		}
	}

	// startRaid: joins the raid around the player or starts a new one
	public class_3765 startRaid(class_3222 player) {
		// Unlike vanilla, which returns null for a spectator, with raids disabled or away from a
		// village and centers the raid on nearby points of interest, this stub always joins or
		// starts a raid centered on the player's block.
		class_2338 pos = player.method_24515();
		class_3765 raid = this.getRaidAt(pos, 9216);
		if (raid == null) {
			raid = new class_3765(this.field_16638++, pos);
			this.field_16639.put(raid.getRaidId(), raid);
		} else {
			raid.setBadOmenLevel(Math.min(raid.getBadOmenLevel() + 1, 5));
		}
		this.method_80();
		return raid;
	}

	// getRaidAt(pos, searchDistance squared)
	public class_3765 getRaidAt(class_2338 pos, int searchDistance) {
		class_3765 closest = null;
		double best = searchDistance;
		for (class_3765 raid : this.field_16639.values()) {
			class_2338 c = raid.getCenter();
			double dx = c.method_10263() - pos.method_10263(), dy = c.method_10264() - pos.method_10264(), dz = c.method_10260() - pos.method_10260();
			double d = dx * dx + dy * dy + dz * dz;
			if (!raid.hasStopped() && d < best) {
				best = d;
				closest = raid;
			}
		}
		return closest;
	}

	public int getRaidCount() {
		return this.field_16639.size();
	}

	public static class_3767 method_77(class_3218 world, class_2487 nbt) {
		class_3767 manager = new class_3767();
		manager.field_16638 = nbt.method_10550("NextAvailableID");
		manager.field_16637 = nbt.method_10550("Tick");
		class_2499 list = nbt.method_10554("Raids", 10);
		for (int i = 0; i < list.size(); i++) {
			class_3765 raid = new class_3765(list.method_10602(i));
			manager.field_16639.put(raid.getRaidId(), raid);
		}
		return manager;
	}

	@Override
	public class_2487 method_75(class_2487 nbt) {
		nbt.method_10569("NextAvailableID", this.field_16638);
		nbt.method_10569("Tick", this.field_16637);
		class_2499 list = new class_2499();
		for (class_3765 raid : this.field_16639.values()) {
			list.add(raid.writeNbt(new class_2487()));
		}
		nbt.method_10566("Raids", list);
		return nbt;
	}
}
