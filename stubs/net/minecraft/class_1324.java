// Stand-in for Minecraft's EntityAttributeInstance (class_1324): base value plus modifiers, computed like vanilla.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class class_1324 {
	private final class_1320 type;
	private final Map<class_1322.class_1323, Set<class_1322>> operationToModifiers = new EnumMap<>(class_1322.class_1323.class);
	private final Map<UUID, class_1322> idToModifiers = new HashMap<>();
	private final Set<class_1322> persistentModifiers = new HashSet<>();
	private final Consumer<class_1324> updateCallback;
	private double baseValue;
	private boolean dirty = true;
	private double value;

	public class_1324(class_1320 type, Consumer<class_1324> updateCallback) {
		this.type = type;
		this.updateCallback = updateCallback;
		this.baseValue = type.method_6169();
	}

	// getAttribute
	public class_1320 method_6198() {
		return type;
	}

	// getBaseValue
	public double method_6201() {
		return baseValue;
	}

	// setBaseValue
	public void method_6192(double baseValue) {
		if (baseValue != this.baseValue) {
			this.baseValue = baseValue;
			method_26838();
		}
	}

	// getModifiers(operation)
	public Set<class_1322> method_6193(class_1322.class_1323 operation) {
		return operationToModifiers.computeIfAbsent(operation, o -> new LinkedHashSet<>());
	}

	public class_1322 method_6199(UUID uuid) {
		return idToModifiers.get(uuid);
	}

	// addModifier: vanilla refuses a second modifier with the same UUID
	private void method_6197(class_1322 modifier) {
		if (idToModifiers.putIfAbsent(modifier.method_6189(), modifier) != null) {
			throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		}
		method_6193(modifier.method_6182()).add(modifier);
		method_26838();
	}

	public void method_26835(class_1322 modifier) {
		method_6197(modifier);
	}

	// addPersistentModifier: also saved by toNbt
	public void method_26837(class_1322 modifier) {
		method_6197(modifier);
		persistentModifiers.add(modifier);
	}

	// onUpdate
	protected void method_26838() {
		dirty = true;
		updateCallback.accept(this);
	}

	// removeModifier(modifier)
	public void method_6202(class_1322 modifier) {
		method_6193(modifier.method_6182()).remove(modifier);
		idToModifiers.remove(modifier.method_6189());
		persistentModifiers.remove(modifier);
		method_26838();
	}

	public void method_6200(UUID uuid) {
		class_1322 modifier = method_6199(uuid);
		if (modifier != null) {
			method_6202(modifier);
		}
	}

	public double method_6194() {
		if (dirty) {
			value = method_26840();
			dirty = false;
		}
		return value;
	}

	// computeValue: base + additions, then * (1 + sum of MULTIPLY_BASE), then * (1 + each MULTIPLY_TOTAL), clamped
	private double method_26840() {
		double d = method_6201();
		for (class_1322 m : method_6193(class_1322.class_1323.field_6328)) {
			d += m.method_6186();
		}
		double e = d;
		for (class_1322 m : method_6193(class_1322.class_1323.field_6330)) {
			e += d * m.method_6186();
		}
		for (class_1322 m : method_6193(class_1322.class_1323.field_6331)) {
			e *= 1.0 + m.method_6186();
		}
		return type.method_6165(e);
	}

	// toNbt: id, base value and the persistent modifiers
	public class_2487 method_26839() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("Name", String.valueOf(class_5134.idOf(type)));
		nbt.method_10549("Base", baseValue);
		if (!persistentModifiers.isEmpty()) {
			class_2499 list = new class_2499();
			for (class_1322 m : persistentModifiers) {
				list.add(m.method_6190());
			}
			nbt.method_10566("Modifiers", list);
		}
		return nbt;
	}

	// readNbt
	public void method_26833(class_2487 nbt) {
		baseValue = nbt.method_10574("Base");
		if (nbt.method_10573("Modifiers", 9)) {
			class_2499 list = nbt.method_10554("Modifiers", 10);
			for (int i = 0; i < list.size(); i++) {
				class_1322 m = class_1322.method_6188(list.method_10602(i));
				if (m != null) {
					class_1322 old = idToModifiers.put(m.method_6189(), m);
					if (old != null) {
						method_6193(old.method_6182()).remove(old);
						persistentModifiers.remove(old);
					}
					method_6193(m.method_6182()).add(m);
					persistentModifiers.add(m);
				}
			}
		}
		method_26838();
	}
}
