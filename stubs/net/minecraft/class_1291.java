// Stand-in for Minecraft's StatusEffect (class_1291): category, attribute modifiers and per-tick behaviour of an effect type.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1291 {
	private final Map<class_1320, class_1322> attributeModifiers = new LinkedHashMap<>();
	private final class_4081 category;
	private String translationKey;

	/**
	 * The color is dropped here; vanilla keeps it for getColor.
	 */
	protected class_1291(class_4081 category, int color) {
		this.category = category;
	}

	// canApplyUpdateEffect(duration, amplifier): vanilla's rule for poison, none for the rest
	public boolean method_5552(int duration, int amplifier) {
		if (this == class_1294.field_5899) {
			int interval = 25 >> amplifier;
			return interval <= 0 || duration % interval == 0;
		}
		return false;
	}

	// applyUpdateEffect(entity, amplifier): poison takes one health point but never the last one
	public void method_5572(class_1309 entity, int amplifier) {
		if (this == class_1294.field_5899 && entity.method_6032() > 1.0F) {
			entity.method_6033(entity.method_6032() - 1.0F);
		}
	}

	// getTranslationKey: "effect.<namespace>.<path>" of the registry id
	public String method_5567() {
		if (translationKey == null) {
			class_2960 id = class_7923.field_41174.method_10221(this);
			translationKey = id == null ? "effect.unregistered_sadface" : "effect." + id.method_12836() + "." + id.method_12832().replace('/', '.');
		}
		return translationKey;
	}

	public class_4081 method_18792() {
		return category;
	}

	public class_1291 method_5566(class_1320 attribute, String uuid, double amount, class_1322.class_1323 operation) {
		attributeModifiers.put(attribute, new class_1322(UUID.fromString(uuid), this::method_5567, amount, operation));
		return this;
	}

	// adjustModifierAmount
	public double method_5563(int amplifier, class_1322 modifier) {
		return modifier.method_6186() * (amplifier + 1);
	}

	// onApplied (vanilla passes the entity's AttributeContainer; here the entity's own attribute instances are used)
	public void method_5555(class_1309 entity, int amplifier) {
		for (Map.Entry<class_1320, class_1322> e : attributeModifiers.entrySet()) {
			class_1324 instance = entity.method_5996(e.getKey());
			if (instance != null) {
				class_1322 m = e.getValue();
				instance.method_6202(m);
				instance.method_26837(new class_1322(m.method_6189(), method_5567() + " " + amplifier, method_5563(amplifier, m), m.method_6182()));
			}
		}
	}

	// onRemoved
	public void method_5562(class_1309 entity, int amplifier) {
		for (Map.Entry<class_1320, class_1322> e : attributeModifiers.entrySet()) {
			class_1324 instance = entity.method_5996(e.getKey());
			if (instance != null) {
				instance.method_6202(e.getValue());
			}
		}
	}

	@Override
	public String toString() {
		return method_5567();
	}
}
