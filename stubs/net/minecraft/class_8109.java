// Stand-in for Minecraft's DamageSources (class_8109): makes damage sources from the world's damage type registry.
package net.minecraft;

public class class_8109 {
	private final class_2378<class_8110> registry;

	public class_8109(class_5455 registryManager) {
		this.registry = registryManager.method_30530(class_7924.field_42534);
	}

	public final class_1282 create(class_5321<class_8110> key) {
		return new class_1282(registry.method_40290(key));
	}

	public final class_1282 create(class_5321<class_8110> key, class_1297 source, class_1297 attacker) {
		return new class_1282(registry.method_40290(key), source, attacker);
	}

	/**
	 * Makes a new source on each call; vanilla DamageSources returns one instance built in its
	 * constructor.
	 */
	public class_1282 generic() {
		return create(class_8111.GENERIC);
	}

	public class_1282 genericKill() {
		return create(class_8111.GENERIC_KILL);
	}

	public class_1282 outOfWorld() {
		return create(class_8111.OUT_OF_WORLD);
	}

	public class_1282 onFire() {
		return create(class_8111.ON_FIRE);
	}

	public class_1282 explosion(class_1297 source, class_1297 attacker) {
		return create(attacker instanceof class_1657 ? class_8111.PLAYER_EXPLOSION : class_8111.EXPLOSION, source, attacker);
	}
}
