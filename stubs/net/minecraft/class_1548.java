// Stand-in for Minecraft's CreeperEntity (class_1548): a monster whose fuse runs while ignited or near its target, then explodes.
package net.minecraft;

import java.util.Map;

public class class_1548 extends class_1588 {
	private int field_7229;
	private int field_7227;
	private int fuseTime = 30;
	private int explosionRadius = 3;
	private int fuseSpeed = -1;
	private boolean ignited;
	private boolean charged;

	public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23719, 0.25);
	}

	public int method_7007() {
		return fuseSpeed;
	}

	public void method_7005(int fuseSpeed) {
		this.fuseSpeed = fuseSpeed;
	}

	public boolean method_7000() {
		return ignited;
	}

	public void method_7004() {
		ignited = true;
	}

	// getClientFuseTime(tickDelta): how far the fuse is, 0..1
	public float method_7003(float tickDelta) {
		return (field_7229 + (field_7227 - field_7229) * tickDelta) / (float) (fuseTime - 2);
	}

	// The ignite goal, plainly: the fuse runs while the target is within 3 blocks and stops past 7.
	private void updateFuseFromTarget() {
		class_1309 target = method_5968();
		// Unlike vanilla's ignite goal, the fuse runs without any line-of-sight check, so a target
		// behind a wall within 3 blocks still lights it.
		if (target != null && method_5858(target) < 9.0) {
			method_7005(1);
		} else if (fuseSpeed > 0 && (target == null || method_5858(target) > 49.0)) {
			method_7005(-1);
		}
	}

	@Override
	public void method_5773() {
		if (method_5805()) {
			field_7229 = field_7227;
			if (ignited) {
				method_7005(1);
			} else {
				updateFuseFromTarget();
			}
			// Vanilla plays the fuse sound when the fuse starts from zero, but this stub plays
			// none.
			field_7227 += fuseSpeed;
			if (field_7227 < 0) {
				field_7227 = 0;
			}
			if (field_7227 >= fuseTime) {
				field_7227 = fuseTime;
				explode();
			}
		}
		super.method_5773();
	}

	private void explode() {
		if (!method_37908().method_8608()) {
			field_6272 = true;
			if (method_37908() instanceof class_3218 world) {
				world.createExplosion(this, method_23317(), method_23318(), method_23321(), explosionRadius * (charged ? 2.0F : 1.0F), true);
			}
			// Vanilla also leaves a lingering cloud of the creeper's status effects before
			// discarding it, but this stub does not.
			method_31472();
		}
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		if (charged) {
			nbt.method_10556("powered", true);
		}
		nbt.method_10575("Fuse", (short) fuseTime);
		nbt.method_10567("ExplosionRadius", (byte) explosionRadius);
		nbt.method_10556("ignited", ignited);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		charged = nbt.method_10577("powered");
		if (nbt.method_10573("Fuse", 99)) {
			fuseTime = nbt.method_10568("Fuse");
		}
		if (nbt.method_10573("ExplosionRadius", 99)) {
			explosionRadius = nbt.method_10571("ExplosionRadius");
		}
		if (nbt.method_10577("ignited")) {
			method_7004();
		}
	}
}
