// Stand-in for Minecraft's DamageType (class_8110): death message id, exhaustion and difficulty scaling of a kind of damage.
package net.minecraft;

public record class_8110(String msgId, String scaling, float exhaustion) {
	public class_8110(String msgId, float exhaustion) {
		this(msgId, "when_caused_by_living_non_player", exhaustion);
	}
}
