// Stand-in for Minecraft's DamageSource (class_1282): a damage type entry plus the direct source and the attacker.
package net.minecraft;

public class class_1282 {
	private final class_6880<class_8110> type;
	private final class_1297 source;
	private final class_1297 attacker;

	public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) {
		this.type = type;
		this.source = source;
		this.attacker = attacker;
	}

	public class_1282(class_6880<class_8110> type) {
		this(type, null, null);
	}

	public class_1297 method_5529() {
		return attacker;
	}

	public class_8110 getType() {
		return type.comp_349();
	}

	public boolean method_49708(class_5321<class_8110> key) {
		return type.method_40230().map(key::equals).orElse(false);
	}

	public class_2561 method_5506(class_1309 killed) {
		String key = "death.attack." + getType().msgId();
		if (attacker == null && source == null) {
			class_1309 adversary = killed.method_6124();
			return adversary != null
					? class_2561.method_43469(key + ".player", killed.method_5476(), adversary.method_5476())
					: class_2561.method_43469(key, killed.method_5476());
		}
		// No ".item" key here; vanilla uses it when the attacker holds a named item.
		class_2561 name = attacker == null ? source.method_5476() : attacker.method_5476();
		return class_2561.method_43469(key, killed.method_5476(), name);
	}

	@Override
	public String toString() {
		return "DamageSource (" + getType().msgId() + ")";
	}
}
