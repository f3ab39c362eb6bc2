/*
 * Two head injections on class_26 report to the shared snapshot manager, each passing along the
 * class_26 instance itself. Every call to get hands over the id and the read function before the
 * lookup runs, and every call to set hands over the id and the state before it is stored.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.function.Function;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_26;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_26.class)
public abstract class PersistentStateManagerCaptureMixin {
	/**
	 * Injecting at HEAD means the factory is reported on every get call, whatever get later
	 * returns; cir is never read.
	 */
	@Inject(method = "get", at = @At("HEAD"))
	private <T extends class_18> void rollbackResurgence$captureFactory(Function<class_2487, T> readFunction, String id,
			CallbackInfoReturnable<T> cir) {
		ReturnByDeathMod.getSnapshotManager().onPersistentStateFactoryUsed((class_26) (Object) this, id, readFunction);
	}

	@Inject(method = "set", at = @At("HEAD"))
	private void rollbackResurgence$captureStateSet(String id, class_18 state, CallbackInfo ci) {
		ReturnByDeathMod.getSnapshotManager().onPersistentStateSet((class_26) (Object) this, id, state);
	}
}
