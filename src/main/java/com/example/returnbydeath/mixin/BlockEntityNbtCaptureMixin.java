/*
 * Hooks the head of class_2586's markDirty so that the snapshot manager is given each block entity
 * before the dirtying call runs.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2586.class)
public abstract class BlockEntityNbtCaptureMixin {
    @Inject(method = "markDirty", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeDirty(CallbackInfo ci) {
        // The cast through Object is needed because this mixin class is not a subtype of
        // class_2586 at compile time.
        ReturnByDeathMod.getSnapshotManager().onBeforeBlockEntityNbtChange((class_2586) (Object) this);
    }
}
