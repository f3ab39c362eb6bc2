// Stand-in for Minecraft's DamageTypes (class_8111): registry keys of the vanilla damage types the stand-in uses, and their values.
package net.minecraft;

import java.util.function.BiConsumer;

public interface class_8111 {
	class_5321<class_8110> ON_FIRE = of("on_fire");
	class_5321<class_8110> OUT_OF_WORLD = of("out_of_world");
	class_5321<class_8110> GENERIC = of("generic");
	class_5321<class_8110> EXPLOSION = of("explosion");
	class_5321<class_8110> PLAYER_EXPLOSION = of("player_explosion");
	class_5321<class_8110> GENERIC_KILL = of("generic_kill");

	private static class_5321<class_8110> of(String id) {
		return class_5321.method_29179(class_7924.field_42534, new class_2960(id));
	}

	// Registers the vanilla values, as the game's data pack does (call when building the damage type registry).
	static void bootstrap(BiConsumer<class_5321<class_8110>, class_8110> register) {
		register.accept(ON_FIRE, new class_8110("onFire"));
		register.accept(OUT_OF_WORLD, new class_8110("outOfWorld"));
		register.accept(GENERIC, new class_8110("generic"));
		register.accept(EXPLOSION, new class_8110("explosion"));
		register.accept(PLAYER_EXPLOSION, new class_8110("explosion.player"));
		register.accept(GENERIC_KILL, new class_8110("genericKill"));
	}
}
