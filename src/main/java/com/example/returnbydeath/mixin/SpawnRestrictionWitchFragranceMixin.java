/*
 * During a witch fragrance extra spawn pass, makes canSpawn return false for field_6302-group
 * entity types at positions outside the fragrance spawn range. Outside such passes, for other
 * groups, or inside the range, the injection leaves cir untouched and the normal check decides.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_2338;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1317.class)
public abstract class SpawnRestrictionWitchFragranceMixin {
	@Inject(method = "canSpawn", at = @At("HEAD"), cancellable = true)
	private static void rollbackResurgence$limitExtraWitchFragranceSpawnPass(class_1299<?> type, class_5425 world,
			class_3730 spawnReason, class_2338 pos, class_5819 random,
			CallbackInfoReturnable<Boolean> cir) {
		if (!ReturnByDeathMod.isWitchFragranceExtraSpawnPass()
				|| type.method_5891() != class_1311.field_6302
				|| ReturnByDeathMod.getSnapshotManager().isWithinWitchFragranceSpawnRange(world, pos)) {
			return;
		}

		// This can only veto a spawn: setting false cancels canSpawn, and the code never forces
		// true.
		cir.setReturnValue(false);
	}
}
