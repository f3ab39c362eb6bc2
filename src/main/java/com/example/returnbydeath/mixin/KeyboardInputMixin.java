package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client only; clears movement input after each keyboard tick while input is frozen.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public class KeyboardInputMixin {
    /**
     * require = 0 lets the mod load even when this target is not found.
     */
    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void returnByDeath$freezeMovementInput(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        returnByDeath$clearFrozenMovementInput();
    }

    // Same hook targeting the unmapped method name, for when the mapped target is not found.
    @Inject(method = "method_3129", at = @At("RETURN"), require = 0, remap = false)
    private void returnByDeath$freezeIntermediaryMovementInput(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        returnByDeath$clearFrozenMovementInput();
    }

    /**
     * Called at RETURN of the keyboard tick, so the cleared input overrides what the tick just read
     * from the keys.
     */
    private void returnByDeath$clearFrozenMovementInput() {
        if (ReturnByDeathClient.isInputFrozen()) {
            ReturnByDeathClient.clearMovementInput((class_744) (Object) this);
        }
    }
}
