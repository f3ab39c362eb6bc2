package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1530;
import net.minecraft.class_1688;
import net.minecraft.class_1690;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Living entities, boats, minecarts and decoration entities (paintings) each override damage, so
 * each is targeted to capture before it changes state.
 */
@Mixin({class_1309.class, class_1690.class, class_1688.class, class_1530.class})
public abstract class EntityDamageCaptureMixin {
    @Inject(method = "damage", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Captures at HEAD, before damage is applied, even if the damage is later rejected.
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1297) (Object) this);
    }
}
