// Stand-in for Minecraft's ItemEntity (class_1542): a dropped stack that falls, merges with like stacks and is picked up.
package net.minecraft;

import java.util.Objects;
import java.util.UUID;

public class class_1542 extends class_1297 {
	private class_1799 stack = class_1799.field_8037;
	private int itemAge;
	private int pickupDelay;
	private int health = 5;
	private UUID owner;

	public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
		super(type, world);
	}

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		this(class_1299.field_6052, world);
		method_5814(x, y, z);
		method_22862();
		method_6979(stack);
	}

	public class_1799 method_6983() {
		return stack;
	}

	public void method_6979(class_1799 stack) {
		this.stack = stack;
	}

	public void method_6988() {
		this.pickupDelay = 10;
	}

	public void method_6989() {
		this.pickupDelay = 0;
	}

	@Override
	public void method_5773() {
		if (stack.method_7960()) {
			method_31472();
			return;
		}
		super.method_5773();
		if (pickupDelay > 0 && pickupDelay != 32767) {
			pickupDelay--;
		}
		double oldX = method_23317();
		double oldY = method_23318();
		double oldZ = method_23321();
		// Only plain gravity applies; Minecraft's ItemEntity also floats up in water and bounces
		// in lava, which this stub does not do.
		if (!method_5740()) {
			method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
		}
		if (!method_24828() || horizontalSpeedSquared() > 1.0E-5 || (field_6012 + method_5628()) % 4 == 0) {
			moveWithCollisions(method_18798());
			// Ground drag uses the default slipperiness 0.6 for every block, where Minecraft reads
			// it from the block below, so ice lets items slide further there; Minecraft also
			// bounces a falling item off the ground, which is missing here.
			double drag = method_24828() ? 0.6 * 0.98 : 0.98;
			class_243 v = method_18798();
			method_18800(v.field_1352 * drag, v.field_1351 * 0.98, v.field_1350 * drag);
		}
		boolean moved = Math.floor(oldX) != Math.floor(method_23317()) || Math.floor(oldY) != Math.floor(method_23318())
				|| Math.floor(oldZ) != Math.floor(method_23321());
		if (field_6012 % (moved ? 2 : 40) == 0 && !method_37908().method_8608() && canMerge()) {
			tryMerge();
		}
		if (itemAge != -32768) {
			itemAge++;
		}
		if (!method_37908().method_8608() && itemAge >= 6000) {
			method_31472();
		}
	}

	private double horizontalSpeedSquared() {
		class_243 v = method_18798();
		return v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350;
	}

	private boolean canMerge() {
		return method_5805() && pickupDelay != 32767 && itemAge != -32768 && itemAge < 6000 && stack.method_7947() < stack.method_7914();
	}

	// tryMerge(): every mergeable item entity within half a block joins this one (or this one joins it)
	private void tryMerge() {
		class_238 box = method_5829().method_1009(0.5, 0.0, 0.5);
		for (class_1542 other : method_37908().method_18023(class_5575.method_31795(class_1542.class), box, e -> e != this && e.canMerge())) {
			if (other.canMerge()) {
				method_6972(other);
				if (method_31481()) {
					break;
				}
			}
		}
	}

	private void method_6972(class_1542 other) {
		class_1799 mine = stack;
		class_1799 theirs = other.stack;
		if (Objects.equals(owner, other.owner) && canMerge(mine, theirs)) {
			if (theirs.method_7947() < mine.method_7947()) {
				merge(this, mine, other, theirs);
			} else {
				merge(other, theirs, this, mine);
			}
		}
	}

	public static boolean canMerge(class_1799 a, class_1799 b) {
		return b.method_31574(a.method_7909()) && b.method_7947() + a.method_7947() <= b.method_7914() && class_1799.method_31577(a, b);
	}

	private static void merge(class_1542 target, class_1799 targetStack, class_1542 source, class_1799 sourceStack) {
		int moved = Math.min(Math.min(targetStack.method_7914(), 64) - targetStack.method_7947(), sourceStack.method_7947());
		class_1799 merged = targetStack.method_46651(targetStack.method_7947() + moved);
		sourceStack.method_7934(moved);
		target.method_6979(merged);
		target.pickupDelay = Math.max(target.pickupDelay, source.pickupDelay);
		target.itemAge = Math.min(target.itemAge, source.itemAge);
		source.method_6979(sourceStack);
		if (sourceStack.method_7960()) {
			source.method_31472();
		}
	}

	// onPlayerCollision: once the delay is over, as much as fits goes into the player's inventory
	@Override
	public void method_5694(class_1657 player) {
		if (method_37908().method_8608()) {
			return;
		}
		int count = stack.method_7947();
		if (pickupDelay == 0 && (owner == null || owner.equals(player.method_5667())) && player.method_31548().method_7394(stack)) {
			// No pickup animation, statistic or advancement trigger fires here, unlike Minecraft's
			// ItemEntity.
			if (stack.method_7960()) {
				method_31472();
				stack.method_7939(count);
			}
		}
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_5679(source)) {
			return false;
		}
		if (method_37908().method_8608()) {
			return true;
		}
		// Every stack takes damage here; Minecraft's ItemEntity refuses it for items that resist
		// the source, such as a nether star in an explosion.
		field_6007 = true;
		health = (int) (health - amount);
		if (health <= 0) {
			method_31472();
		}
		return true;
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10575("Health", (short) health);
		nbt.method_10575("Age", (short) itemAge);
		nbt.method_10575("PickupDelay", (short) pickupDelay);
		if (owner != null) {
			nbt.method_25927("Owner", owner);
		}
		if (!stack.method_7960()) {
			nbt.method_10566("Item", stack.method_7953(new class_2487()));
		}
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		health = nbt.method_10568("Health");
		itemAge = nbt.method_10568("Age");
		if (nbt.method_10545("PickupDelay")) {
			pickupDelay = nbt.method_10568("PickupDelay");
		}
		owner = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
		method_6979(class_1799.method_7915(nbt.method_10562("Item")));
		if (stack.method_7960()) {
			method_31472();
		}
	}
}
