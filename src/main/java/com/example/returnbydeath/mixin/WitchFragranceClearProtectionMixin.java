/*
 * Keeps the witch fragrance and mental breakdown effects on class_3222 entities while
 * ReturnByDeathMod reports that they cannot be cleared. Single removals of a protected type are
 * cancelled: removeStatusEffect returns false and removeStatusEffectInternal returns null.
 * clearStatusEffects is replaced, when the world's method_8608 is false and a protected effect is
 * held, by a loop that removes every other effect and keeps the protected ones.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class WitchFragranceClearProtectionMixin {
	@Shadow
	private Map<class_1291, class_1293> field_6280;

	@Shadow
	protected abstract void method_6129(class_1293 effect);

	@Inject(method = "removeStatusEffectInternal", at = @At("HEAD"), cancellable = true)
	private void returnByDeath$protectWitchFragranceInternal(class_1291 type,
			CallbackInfoReturnable<class_1293> cir) {
		if (shouldProtect(type)) {
			cir.setReturnValue(null);
		}
	}

	@Inject(method = "removeStatusEffect", at = @At("HEAD"), cancellable = true)
	private void returnByDeath$protectWitchFragrance(class_1291 type, CallbackInfoReturnable<Boolean> cir) {
		if (shouldProtect(type)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "clearStatusEffects", at = @At("HEAD"), cancellable = true)
	private void returnByDeath$protectWitchFragranceFromClearAll(CallbackInfoReturnable<Boolean> cir) {
		class_1309 entity = (class_1309) (Object) this;
		// When nothing protected is held, the original clearStatusEffects runs unchanged.
		if (!(entity instanceof class_3222) || entity.method_37908().method_8608() || !this.hasProtectedStatusEffect()) {
			return;
		}

		// Clear everything except the protected effects
		boolean changed = false;
		Iterator<class_1293> iterator = this.field_6280.values().iterator();
		while (iterator.hasNext()) {
			class_1293 effect = iterator.next();
			if (!this.shouldProtect(effect.method_5579())) {
				// method_6129 receives each effect before it leaves field_6280. Removal goes
				// through the iterator, because removing from the map directly during iteration
				// would throw ConcurrentModificationException.
				this.method_6129(effect);
				iterator.remove();
				changed = true;
			}
		}
		// Returns true only if at least one effect was removed, so a player holding only protected
		// effects gets false.
		cir.setReturnValue(changed);
	}

	private boolean shouldProtect(class_1291 type) {
		// Entities that are not class_3222 are never protected, so for them the removal hooks fall
		// through to the original methods.
		if (!((Object) this instanceof class_3222)) {
			return false;
		}

		return (type == ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT && !ReturnByDeathMod.canClearWitchFragrance())
				|| (type == ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT && !ReturnByDeathMod.canClearMentalBreakdown());
	}

	private boolean hasProtectedStatusEffect() {
		// Mirrors shouldProtect but tests whether field_6280 actually holds the effect, so
		// clearing is taken over only when a protected effect is present.
		return (this.field_6280.containsKey(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT)
				&& !ReturnByDeathMod.canClearWitchFragrance())
				|| (this.field_6280.containsKey(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT)
				&& !ReturnByDeathMod.canClearMentalBreakdown());
	}
}
