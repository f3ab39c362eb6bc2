// Stand-in for Minecraft's MobEntity (class_1308): a living entity with a target, spawn checks, daylight rule and held items.
package net.minecraft;

import java.util.Map;

public abstract class class_1308 extends class_1309 implements class_8152 {
	private class_1309 target;
	private boolean persistent;

	protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
		super(type, world);
	}

	// createMobAttributes: living attributes plus follow range
	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23717, 16.0);
	}

	public class_1309 method_5968() {
		return target;
	}

	public void method_5980(class_1309 target) {
		this.target = target;
	}

	public boolean method_5947() {
		return persistent;
	}

	public void method_5971() {
		persistent = true;
	}

	// initialize: the follow-range spawn bonus (vanilla: triangular random around 0 with spread 0.11)
	public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData, class_2487 entityNbt) {
		class_5819 random = world.method_8409();
		double bonus = 0.11 * (random.method_43057() - random.method_43057());
		method_5996(class_5134.field_23717).method_26837(new class_1322("Random spawn bonus", bonus, class_1322.class_1323.field_6330));
		return entityData;
	}

	// canSpawn(WorldView): nothing solid where the mob would stand
	public boolean method_5957(class_4538 world) {
		return world.method_18026(method_5829());
	}

	public boolean method_5979(class_1936 world, class_3730 spawnReason) {
		return true;
	}

	// canMobSpawn: spawners always, otherwise only on a solid block
	public static boolean method_20636(class_1299<? extends class_1308> type, class_1936 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
		class_2338 below = pos.method_10074();
		return spawnReason == class_3730.field_16469 || world.method_8320(below).method_26212(world, below);
	}

	// isAffectedByDaylight: daytime, no rain, open sky above the eyes, on a server world
	protected boolean method_5972() {
		class_1937 world = method_37908();
		if (!world.method_8530() || world.method_8608() || world.method_8401().method_156()) {
			return false;
		}
		class_2338 eyes = class_2338.method_49637(method_23317(), method_23320(), method_23321());
		// Vanilla also needs eye brightness above 0.5 and a passed random roll; this stub checks
		// neither.
		return eyes.method_10264() >= world.method_8624(class_2902.class_2903.field_13203, eyes.method_10263(), eyes.method_10260());
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (target != null && (!target.method_5805() || target.method_37908() != method_37908())) {
			target = null;
		}
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		class_2499 hands = new class_2499();
		for (class_1268 hand : class_1268.values()) {
			class_1799 stack = method_5998(hand);
			hands.add(stack.method_7960() ? new class_2487() : stack.method_7953(new class_2487()));
		}
		// Vanilla also saves armor, drop chances and more; this stub keeps only hand items and
		// persistence.
		nbt.method_10566("HandItems", hands);
		nbt.method_10556("PersistenceRequired", persistent);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		if (nbt.method_10573("HandItems", 9)) {
			class_2499 hands = nbt.method_10554("HandItems", 10);
			if (hands.size() == 2) {
				method_6122(class_1268.field_5808, class_1799.method_7915(hands.method_10602(0)));
				method_6122(class_1268.field_5810, class_1799.method_7915(hands.method_10602(1)));
			}
		}
		persistent = nbt.method_10577("PersistenceRequired");
	}
}
