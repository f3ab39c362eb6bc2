/*
 * Adds head hooks on setStack and on the two-argument removeStack of class_2614 and class_2619.
 * Both hooks make the same onBeforeBlockEntityNbtChange call that BlockEntityNbtCaptureMixin makes
 * from markDirty. When a slot change also calls markDirty, the manager is notified twice for the
 * same block entity.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_2614;
import net.minecraft.class_2619;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures hopper and jukebox inventories before slot changes, which do not always mark them
 * dirty first.
 */
@Mixin({class_2614.class, class_2619.class})
public abstract class PartialBlockEntityInventoryNbtCaptureMixin {
    // Runs before the slot is written, so the manager sees the inventory as it was.
    @Inject(method = "setStack", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeSetStack(int slot, class_1799 stack, CallbackInfo ci) {
        // The cast through Object lets one mixin serve both target classes, each treated as a
        // class_2586.
        ReturnByDeathMod.getSnapshotManager().onBeforeBlockEntityNbtChange((class_2586) (Object) this);
    }

    // The descriptor limits this hook to the removeStack that takes a slot and an amount and
    // returns class_1799.
    @Inject(method = "removeStack(II)Lnet/minecraft/item/ItemStack;", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeRemoveStackAmount(int slot, int amount, CallbackInfoReturnable<class_1799> cir) {
        ReturnByDeathMod.getSnapshotManager().onBeforeBlockEntityNbtChange((class_2586) (Object) this);
    }
}
