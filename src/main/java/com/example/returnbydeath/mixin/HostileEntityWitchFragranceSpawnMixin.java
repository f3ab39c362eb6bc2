/*
 * Gives class_1588's static canSpawnInDark an early answer wherever the snapshot manager allows a
 * Witch Fragrance daylight hostile spawn. In that case the result becomes class_1588.method_20681
 * with the same arguments. Everywhere else the original check runs unchanged.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1588.class)
public abstract class HostileEntityWitchFragranceSpawnMixin {
    /**
     * The handler is static because the target method is static.
     */
    @Inject(method = "canSpawnInDark", at = @At("HEAD"), cancellable = true)
    private static void rollbackResurgence$allowWitchFragranceDaylightSpawn(
            class_1299<? extends class_1588> type,
            class_5425 world,
            class_3730 spawnReason,
            class_2338 pos,
            class_5819 random,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (ReturnByDeathMod.getSnapshotManager().shouldAllowWitchFragranceDaylightHostileSpawn(world, pos)) {
            // setReturnValue on a cancellable callback ends the target method with this value, so
            // its original body is skipped.
            cir.setReturnValue(class_1588.method_20681(type, world, spawnReason, pos, random));
        }
    }
}
