/*
 * Forces class_1308's isAffectedByDaylight to answer false for class_1588 mobs within the Witch
 * Fragrance spawn range. The snapshot manager decides the range. Any other mob gets the original
 * method's answer.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1308;
import net.minecraft.class_1588;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class MobEntityWitchFragranceDaylightMixin {
    @Inject(method = "isAffectedByDaylight", at = @At("HEAD"), cancellable = true)
    private void rollbackResurgence$preventWitchFragranceDaylightBurn(CallbackInfoReturnable<Boolean> cir) {
        class_1308 mob = (class_1308) (Object) this;

        // The class_1588 test runs first, so the range lookup is skipped for other mobs. The
        // lookup uses the mob's method_37908 world and its method_24515 position.
        if (mob instanceof class_1588
                && ReturnByDeathMod.getSnapshotManager().isWithinWitchFragranceSpawnRange(mob.method_37908(), mob.method_24515())) {
            cir.setReturnValue(false);
        }
    }
}
