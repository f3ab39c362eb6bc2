/*
 * Before damage runs, scales the incoming amount down by 1% per level of the witch fragrance
 * resistance effect, with the level capped at 50.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class WitchFragranceResistanceDamageMixin {
	private static final int MAX_RESISTANCE_LEVEL = 50;
	private static final float DAMAGE_REDUCTION_PER_LEVEL = 0.01F;

	@ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private float returnByDeath$applyWitchFragranceResistance(float amount, class_1282 source) {
		class_1293 resistance = ((class_1309) (Object) this).method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_RESISTANCE_EFFECT);
		if (resistance == null || amount <= 0.0F) {
			return amount;
		}

		// For example, a method_5578 value of 9 gives level 10, a factor of 1 - 10*0.01 = 0.9, and
		// 10 damage becomes 9. A value of 49 or more hits the cap, which halves damage. Zero or
		// negative amounts were already returned unchanged above.
		int level = Math.min(resistance.method_5578() + 1, MAX_RESISTANCE_LEVEL);
		return amount * Math.max(0.0F, 1.0F - level * DAMAGE_REDUCTION_PER_LEVEL);
	}
}
