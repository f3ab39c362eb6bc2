// Stand-in for Minecraft's DamageTypes (class_8111): registry keys of the vanilla damage types the stand-in uses, and their values.
package net.minecraft;

import java.util.function.BiConsumer;

public interface class_8111 {
	class_5321<class_8110> IN_FIRE = of("in_fire");
	class_5321<class_8110> ON_FIRE = of("on_fire");
	class_5321<class_8110> LAVA = of("lava");
	class_5321<class_8110> FALL = of("fall");
	class_5321<class_8110> OUT_OF_WORLD = of("out_of_world");
	class_5321<class_8110> GENERIC = of("generic");
	class_5321<class_8110> MAGIC = of("magic");
	class_5321<class_8110> MOB_ATTACK = of("mob_attack");
	class_5321<class_8110> PLAYER_ATTACK = of("player_attack");
	class_5321<class_8110> EXPLOSION = of("explosion");
	class_5321<class_8110> PLAYER_EXPLOSION = of("player_explosion");
	class_5321<class_8110> GENERIC_KILL = of("generic_kill");

	private static class_5321<class_8110> of(String id) {
		return class_5321.method_29179(class_7924.field_42534, new class_2960(id));
	}

	// Registers the vanilla values, as the game's data pack does (call when building the damage type registry).
	static void bootstrap(BiConsumer<class_5321<class_8110>, class_8110> register) {
		register.accept(IN_FIRE, new class_8110("inFire", 0.1F));
		register.accept(ON_FIRE, new class_8110("onFire", 0.0F));
		register.accept(LAVA, new class_8110("lava", 0.1F));
		register.accept(FALL, new class_8110("fall", 0.0F));
		register.accept(OUT_OF_WORLD, new class_8110("outOfWorld", 0.0F));
		register.accept(GENERIC, new class_8110("generic", 0.0F));
		register.accept(MAGIC, new class_8110("magic", 0.0F));
		register.accept(MOB_ATTACK, new class_8110("mob", 0.1F));
		register.accept(PLAYER_ATTACK, new class_8110("player", 0.1F));
		register.accept(EXPLOSION, new class_8110("explosion", "always", 0.1F));
		register.accept(PLAYER_EXPLOSION, new class_8110("explosion.player", "always", 0.1F));
		register.accept(GENERIC_KILL, new class_8110("genericKill", 0.0F));
	}
}
