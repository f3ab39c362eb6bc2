/*
 * Passes each entity given to spawnEntity on a class_3218 to the snapshot manager, together with
 * the world. The report happens at HEAD, before the spawn runs, so it also fires for spawns that
 * afterwards return false.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class ServerWorldEntitySpawnMixin {
	@Inject(method = "spawnEntity", at = @At("HEAD"))
	private void rollbackResurgence$captureSpawnedEntity(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
		ReturnByDeathMod.getSnapshotManager().onEntitySpawned((class_3218) (Object) this, entity);
	}
}
