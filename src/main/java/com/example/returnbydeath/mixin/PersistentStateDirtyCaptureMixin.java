/*
 * Calls the snapshot manager's onBeforePersistentStateDirty with the class_18 instance at the head
 * of its markDirty. The manager therefore hears of each such call before the state's own dirty
 * handling runs.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_18;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_18.class)
public abstract class PersistentStateDirtyCaptureMixin {
    @Inject(method = "markDirty", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeDirty(CallbackInfo ci) {
        ReturnByDeathMod.getSnapshotManager().onBeforePersistentStateDirty((class_18) (Object) this);
    }
}
