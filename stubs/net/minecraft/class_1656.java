// Stand-in for Minecraft's PlayerAbilities (class_1656): what the game mode lets a player do.
package net.minecraft;

public class class_1656 {
	public boolean invulnerable;
	public boolean flying;
	public boolean allowFlying;
	public boolean creativeMode;

	// GameMode.setAbilities: creative and spectator fly and are invulnerable
	public void update(class_1934 gameMode) {
		creativeMode = gameMode == class_1934.field_9220;
		allowFlying = gameMode == class_1934.field_9220 || gameMode == class_1934.field_9219;
		invulnerable = allowFlying;
		flying = gameMode == class_1934.field_9219 || flying && allowFlying;
	}

	public void method_7248(class_2487 nbt) {
		class_2487 abilities = new class_2487();
		abilities.method_10556("invulnerable", invulnerable);
		abilities.method_10556("flying", flying);
		abilities.method_10556("mayfly", allowFlying);
		abilities.method_10556("instabuild", creativeMode);
		// Vanilla also writes mayBuild, flySpeed and walkSpeed into this compound, but this stub
		// has no such fields.
		nbt.method_10566("abilities", abilities);
	}

	public void method_7249(class_2487 nbt) {
		if (nbt.method_10573("abilities", 10)) {
			class_2487 abilities = nbt.method_10562("abilities");
			invulnerable = abilities.method_10577("invulnerable");
			flying = abilities.method_10577("flying");
			allowFlying = abilities.method_10577("mayfly");
			creativeMode = abilities.method_10577("instabuild");
		}
	}
}
