/*
 * Just before class_1927's affectWorld runs, passes the explosion's block positions from
 * method_8346 to the snapshot manager. This happens only when the explosion's world is a
 * class_3218.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.List;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionBlockCaptureMixin {
    /**
     * Shadows the target's private world field so the hook can test its type.
     */
    @Shadow private class_1937 field_9187;

    @Shadow public abstract List<class_2338> method_8346();

    @Inject(method = "affectWorld", at = @At("HEAD"))
    private void rollbackResurgence$captureAffectedBlocks(boolean particles, CallbackInfo ci) {
        // For any other world the hook makes no call and the explosion continues unreported. The
        // pattern variable hands the manager the narrowed class_3218.
        if (this.field_9187 instanceof class_3218 serverWorld) {
            ReturnByDeathMod.getSnapshotManager().onBeforeExplosionBlocks(serverWorld, this.method_8346());
        }
    }
}
