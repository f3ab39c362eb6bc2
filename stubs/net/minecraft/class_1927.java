// Stand-in for Minecraft's Explosion (class_1927): a sphere of destroyed blocks and damaged entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1927 {
	private final class_1937 field_9187;
	private final class_1297 entity;
	private final double x;
	private final double y;
	private final double z;
	private final float power;
	private final boolean destroysBlocks;
	private final List<class_2338> affectedBlocks = new ArrayList<>();

	public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power, boolean destroysBlocks) {
		this.field_9187 = world;
		this.entity = entity;
		this.x = x;
		this.y = y;
		this.z = z;
		this.power = power;
		this.destroysBlocks = destroysBlocks;
	}

	public List<class_2338> method_8346() {
		return this.affectedBlocks;
	}

	// collectBlocksAndDamageEntities: non-air blocks within `power` blocks that resist less than the blast
	public void method_8348() {
		if (this.destroysBlocks) {
			int r = (int) Math.ceil(this.power);
			int cx = (int) Math.floor(this.x), cy = (int) Math.floor(this.y), cz = (int) Math.floor(this.z);
			for (int dx = -r; dx <= r; dx++) {
				for (int dy = -r; dy <= r; dy++) {
					for (int dz = -r; dz <= r; dz++) {
						class_2338 pos = new class_2338(cx + dx, cy + dy, cz + dz);
						double d = Math.sqrt(Math.pow(pos.method_10263() + 0.5 - this.x, 2) + Math.pow(pos.method_10264() + 0.5 - this.y, 2) + Math.pow(pos.method_10260() + 0.5 - this.z, 2));
						if (d > this.power || this.field_9187.method_31606(pos)) {
							continue;
						}
						class_2680 state = this.field_9187.method_8320(pos);
						// blast intensity left at that distance against the block's resistance (as vanilla's rays, in one step)
						float intensity = this.power * 1.3F * (float) (1.0 - d / (this.power + 0.3));
						if (!state.method_26215() && (state.method_26204().method_9520() + 0.3F) * 0.3F < intensity) {
							this.affectedBlocks.add(pos);
						}
					}
				}
			}
		}
		double q = this.power * 2.0;
		class_238 box = new class_238(this.x - q - 1, this.y - q - 1, this.z - q - 1, this.x + q + 1, this.y + q + 1, this.z + q + 1);
		class_1297 attacker = this.entity instanceof class_1309 ? this.entity : null;
		for (class_1297 target : this.field_9187.method_18023(class_5575.method_31795(class_1297.class), box, e -> e != this.entity)) {
			double w = Math.sqrt(target.method_5649(this.x, this.y, this.z)) / q;
			if (w > 1.0) {
				continue;
			}
			// Vanilla scales this by the target's exposure, so blocks in between shield it, and
			// pushes the target away; this stub does neither.
			double ab = 1.0 - w;
			target.method_5643(this.field_9187.method_48963().explosion(this.entity, attacker), (float) ((int) ((ab * ab + ab) / 2.0 * 7.0 * q + 1.0)));
		}
	}

	// affectWorld: the affected blocks become air (their block entities go with them)
	public void method_8350(boolean particles) {
		if (particles && this.field_9187 instanceof class_3218 serverWorld) {
			serverWorld.recordParticles("explosion", this.x, this.y, this.z, 1);
		}
		// Vanilla also drops the blocks' loot and plays the explosion sound; here the blocks
		// simply become air.
		for (class_2338 pos : this.affectedBlocks) {
			if (!this.field_9187.method_8320(pos).method_26215()) {
				this.field_9187.method_8652(pos, class_2246.field_10124.method_9564(), 3);
				this.field_9187.method_8544(pos);
			}
		}
	}
}
