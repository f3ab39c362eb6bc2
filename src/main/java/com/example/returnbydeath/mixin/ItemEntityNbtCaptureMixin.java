/*
 * Notifies the snapshot manager before three kinds of change to a class_1542: a player collision,
 * a merge with another item entity, and a stack replacement. None of the hooks cancel, so each
 * original method then runs as usual.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityNbtCaptureMixin {
    @Inject(method = "onPlayerCollision", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforePickup(class_1657 player, CallbackInfo ci) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1542) (Object) this);
    }

    /**
     * The descriptor pins this hook to the tryMerge that takes one class_1542 and returns void.
     */
    @Inject(method = "tryMerge(Lnet/minecraft/entity/ItemEntity;)V", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeMerge(class_1542 other, CallbackInfo ci) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1542) (Object) this);
        // A merge changes both entities, so the other one is reported too, after this one.
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange(other);
    }

    /**
     * Catches direct stack replacements, which reach neither the collision path nor the merge
     * path.
     */
    @Inject(method = "setStack", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeSetStack(class_1799 stack, CallbackInfo ci) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1542) (Object) this);
    }
}
