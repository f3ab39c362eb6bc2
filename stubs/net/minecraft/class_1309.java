// Stand-in for Minecraft's LivingEntity (class_1309): health, attributes, status effects, damage and death in plain form.
package net.minecraft;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
	private final Map<class_1320, class_1324> attributes = new LinkedHashMap<>();
	private final Map<class_1291, class_1293> field_6280 = new HashMap<>();
	private final class_1799[] handItems = {class_1799.field_8037, class_1799.field_8037};
	private float health;
	private float absorptionAmount;
	protected boolean field_6272;
	protected float field_6253;
	public int field_6235;
	public int field_6213;
	private class_1309 attacker;
	private int lastAttackedTime;
	private class_2338 sleepingPosition;

	protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
		super(type, world);
		Map<class_1320, Double> defaults = new LinkedHashMap<>();
		method_26827(defaults);
		defaults.forEach((attribute, base) -> {
			class_1324 instance = new class_1324(attribute, this::onAttributeUpdated);
			attributes.put(attribute, instance);
			instance.method_6192(base);
		});
		this.health = method_6063();
	}

	// createLivingAttributes (vanilla builds a per-type attribute container; here each class adds its defaults)
	protected void method_26827(Map<class_1320, Double> defaults) {
		defaults.put(class_5134.field_23716, class_5134.field_23716.method_6169());
		defaults.put(class_5134.field_23719, class_5134.field_23719.method_6169());
		defaults.put(class_5134.field_23724, class_5134.field_23724.method_6169());
	}

	private void onAttributeUpdated(class_1324 instance) {
		if (instance.method_6198() == class_5134.field_23716 && health > method_6063()) {
			method_6033(method_6063());
		}
	}

	// --- attributes ---

	public class_1324 method_5996(class_1320 attribute) {
		return attributes.get(attribute);
	}

	public double method_26825(class_1320 attribute) {
		class_1324 instance = attributes.get(attribute);
		if (instance == null) {
			throw new IllegalArgumentException("Can't find attribute " + attribute + " on " + this);
		}
		return instance.method_6194();
	}

	public int method_6096() {
		class_1324 armor = attributes.get(class_5134.field_23724);
		return armor == null ? 0 : (int) Math.floor(armor.method_6194());
	}

	// --- health ---

	public float method_6032() {
		return health;
	}

	public void method_6033(float health) {
		this.health = Math.max(0.0F, Math.min(health, method_6063()));
	}

	public float method_6063() {
		return (float) method_26825(class_5134.field_23716);
	}

	public float method_6067() {
		return absorptionAmount;
	}

	public void method_6073(float amount) {
		absorptionAmount = Math.max(0.0F, amount);
	}

	public boolean method_29504() {
		return method_6032() <= 0.0F;
	}

	@Override
	public boolean method_5805() {
		return !method_31481() && method_6032() > 0.0F;
	}

	// --- status effects ---

	public Collection<class_1293> method_6026() {
		return field_6280.values();
	}

	public boolean method_6059(class_1291 effect) {
		return field_6280.containsKey(effect);
	}

	public class_1293 method_6112(class_1291 effect) {
		return field_6280.get(effect);
	}

	public final boolean method_6092(class_1293 effect) {
		return method_37222(effect, null);
	}

	public boolean method_37222(class_1293 effect, class_1297 source) {
		class_1293 current = field_6280.get(effect.method_5579());
		if (current == null) {
			// Every effect is stored here, with no check like Minecraft's canHaveStatusEffect, so
			// effects the real entity would refuse are still accepted and applied.
			field_6280.put(effect.method_5579(), effect);
			method_6020(effect, source);
			return true;
		}
		if (current.method_5590(effect)) {
			method_6009(current, true, source);
			return true;
		}
		return false;
	}

	public boolean method_6016(class_1291 type) {
		class_1293 removed = method_6111(type);
		if (removed != null) {
			method_6129(removed);
			return true;
		}
		return false;
	}

	public class_1293 method_6111(class_1291 type) {
		return field_6280.remove(type);
	}

	public boolean method_6012() {
		if (method_37908().method_8608()) {
			return false;
		}
		Iterator<class_1293> iterator = field_6280.values().iterator();
		boolean changed = false;
		while (iterator.hasNext()) {
			method_6129(iterator.next());
			iterator.remove();
			changed = true;
		}
		return changed;
	}

	protected void method_6020(class_1293 effect, class_1297 source) {
		if (!method_37908().method_8608()) {
			effect.method_5579().method_5555(this, effect.method_5578());
		}
	}

	protected void method_6009(class_1293 effect, boolean reapplyEffect, class_1297 source) {
		if (reapplyEffect && !method_37908().method_8608()) {
			class_1291 type = effect.method_5579();
			type.method_5562(this, effect.method_5578());
			type.method_5555(this, effect.method_5578());
		}
	}

	protected void method_6129(class_1293 effect) {
		if (!method_37908().method_8608()) {
			effect.method_5579().method_5562(this, effect.method_5578());
		}
	}

	// tickStatusEffects: an effect that adds or removes effects while ticking ends this tick's pass, as in vanilla
	protected void method_6050() {
		Iterator<class_1291> iterator = field_6280.keySet().iterator();
		try {
			while (iterator.hasNext()) {
				class_1293 effect = field_6280.get(iterator.next());
				if (!effect.method_5585(this, () -> method_6009(effect, true, null))) {
					if (!method_37908().method_8608()) {
						iterator.remove();
						method_6129(effect);
					}
				} else if (effect.method_5584() % 600 == 0) {
					method_6009(effect, false, null);
				}
			}
		} catch (ConcurrentModificationException ignored) {
			// vanilla ignores it too
		}
	}

	// --- hands ---

	public class_1799 method_5998(class_1268 hand) {
		return handItems[hand == class_1268.field_5808 ? 0 : 1];
	}

	public void method_6122(class_1268 hand, class_1799 stack) {
		handItems[hand == class_1268.field_5808 ? 0 : 1] = stack;
	}

	public class_1799 method_6047() {
		return method_5998(class_1268.field_5808);
	}

	// Stand-in helper: finish using the item in a hand (eating, drinking), as vanilla's consumeItem does.
	public void finishUsingItem(class_1268 hand) {
		class_1799 stack = method_5998(hand);
		if (!stack.method_7960()) {
			method_6122(hand, stack.method_7909().method_7861(stack, method_37908(), this));
		}
	}

	// --- damage and death ---

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_5679(source) || method_37908().method_8608() || method_29504()) {
			return false;
		}
		if (method_6113()) {
			method_18400();
		}
		if (field_6008 > 10) {
			if (amount <= field_6253) {
				return false;
			}
			method_6074(source, amount - field_6253);
			field_6253 = amount;
		} else {
			field_6253 = amount;
			field_6008 = 20;
			method_6074(source, amount);
			field_6235 = 10;
		}
		if (source.method_5529() instanceof class_1309 living) {
			method_6015(living);
		}
		if (method_29504()) {
			if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
				return false;
			}
			method_6078(source);
		}
		return true;
	}

	// applyDamage: absorption first, then health (no armor in the stand-in)
	protected void method_6074(class_1282 source, float amount) {
		if (method_5679(source)) {
			return;
		}
		float afterAbsorption = Math.max(amount - absorptionAmount, 0.0F);
		method_6073(absorptionAmount - (amount - afterAbsorption));
		if (afterAbsorption != 0.0F) {
			method_6033(method_6032() - afterAbsorption);
		}
	}

	public void method_6078(class_1282 source) {
		if (method_31481() || field_6272) {
			return;
		}
		// Only the dead flag and the dying pose are set; Minecraft's onDeath also drops loot and
		// experience and credits the killer, none of which happens in this stub.
		field_6272 = true;
		method_18380(class_4050.field_18082);
	}

	@Override
	public void method_5768() {
		method_5643(method_48923().genericKill(), Float.MAX_VALUE);
	}

	public void method_6015(class_1309 attacker) {
		this.attacker = attacker;
		this.lastAttackedTime = field_6012;
	}

	public class_1309 method_6124() {
		return attacker != null && field_6012 - lastAttackedTime <= 100 ? attacker : null;
	}

	// --- sleeping ---

	public boolean method_6113() {
		return sleepingPosition != null;
	}

	public void method_18403(class_2338 pos) {
		if (method_5765()) {
			method_5848();
		}
		// Minecraft's sleep also marks a bed block at this position as occupied; this stub leaves
		// the block unchanged.
		sleepingPosition = pos;
		method_18380(class_4050.field_18078);
		method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
		method_18799(class_243.field_1353);
	}

	public void method_18400() {
		// Minecraft's wakeUp also frees the bed and moves the entity to a spot beside it; this
		// stub only clears the position and resets the pose.
		sleepingPosition = null;
		method_18380(class_4050.field_18076);
	}

	// --- ticking ---

	@Override
	public void method_5773() {
		super.method_5773();
		if (method_29504()) {
			method_6108();
		}
		if (field_6235 > 0) {
			field_6235--;
		}
		if (field_6008 > 0) {
			field_6008--;
		}
		method_6050();
		method_6007();
	}

	// updatePostDeath: players stay in the world (the stand-in has no respawn); other entities go after 20 ticks
	protected void method_6108() {
		field_6213++;
		if (field_6213 >= 20 && !method_37908().method_8608() && !method_31481() && !(this instanceof class_1657)) {
			method_5650(class_5529.KILLED);
		}
	}

	// tickMovement: plain gravity and drag; players are moved by their client instead
	public void method_6007() {
		if (this instanceof class_1657 || method_29504()) {
			return;
		}
		class_243 v = method_18798();
		if (!method_5740()) {
			v = v.method_1031(0.0, -0.08, 0.0);
		}
		method_18799(v);
		moveWithCollisions(v);
		double drag = method_24828() ? 0.546 : 0.91;
		class_243 after = method_18798();
		method_18800(after.field_1352 * drag, after.field_1351 * 0.98, after.field_1350 * drag);
	}

	// --- NBT ---

	@Override
	protected void method_5652(class_2487 nbt) {
		// Minecraft also saves keys such as HurtByTimestamp and FallFlying, which this stub
		// neither writes nor reads back.
		nbt.method_10548("Health", method_6032());
		nbt.method_10575("HurtTime", (short) field_6235);
		nbt.method_10575("DeathTime", (short) field_6213);
		nbt.method_10548("AbsorptionAmount", absorptionAmount);
		class_2499 attributeList = new class_2499();
		for (class_1324 instance : attributes.values()) {
			attributeList.add(instance.method_26839());
		}
		nbt.method_10566("Attributes", attributeList);
		if (!field_6280.isEmpty()) {
			class_2499 effects = new class_2499();
			for (class_1293 effect : field_6280.values()) {
				effects.add(effect.method_5582(new class_2487()));
			}
			nbt.method_10566("ActiveEffects", effects);
		}
		if (sleepingPosition != null) {
			nbt.method_10569("SleepingX", sleepingPosition.method_10263());
			nbt.method_10569("SleepingY", sleepingPosition.method_10264());
			nbt.method_10569("SleepingZ", sleepingPosition.method_10260());
		}
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		method_6073(nbt.method_10583("AbsorptionAmount"));
		if (nbt.method_10573("Attributes", 9)) {
			class_2499 list = nbt.method_10554("Attributes", 10);
			for (int i = 0; i < list.size(); i++) {
				class_2487 entry = list.method_10602(i);
				class_1320 attribute = class_5134.byId(entry.method_10558("Name"));
				class_1324 instance = attribute == null ? null : attributes.get(attribute);
				if (instance != null) {
					instance.method_26833(entry);
				}
			}
		}
		if (nbt.method_10573("ActiveEffects", 9)) {
			class_2499 list = nbt.method_10554("ActiveEffects", 10);
			for (int i = 0; i < list.size(); i++) {
				class_1293 effect = class_1293.method_5583(list.method_10602(i));
				if (effect != null) {
					field_6280.put(effect.method_5579(), effect);
				}
			}
		}
		if (nbt.method_10573("Health", 99)) {
			method_6033(nbt.method_10583("Health"));
		}
		field_6235 = nbt.method_10568("HurtTime");
		field_6213 = nbt.method_10568("DeathTime");
		if (nbt.method_10573("SleepingX", 99)) {
			sleepingPosition = new class_2338(nbt.method_10550("SleepingX"), nbt.method_10550("SleepingY"), nbt.method_10550("SleepingZ"));
			method_18380(class_4050.field_18078);
		}
	}
}
