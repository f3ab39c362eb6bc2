/*
 * Before each tickEntity call on a class_3218, hands the entity to the snapshot manager's
 * onBeforeEntityNbtChange. The manager gets the entity ahead of anything that tick changes.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldEntityTickMixin {
	@Inject(method = "tickEntity", at = @At("HEAD"))
	private void rollbackResurgence$captureBeforeEntityTick(class_1297 entity, CallbackInfo ci) {
		ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange(entity);
	}
}
