/*
 * Hooks four class_1297 methods at their head: interact, interactAt, damage and remove. Each hook
 * passes the entity to the snapshot manager's onBeforeEntityNbtChange before the method runs. No
 * hook cancels, so the original methods always proceed. Subclasses that override damage are hooked
 * separately by EntityDamageCaptureMixin.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityNbtCaptureMixin {
    /**
     * An interaction may change the entity, so the manager is notified before any of interact's
     * own logic runs.
     */
    @Inject(method = "interact", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeInteract(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1297) (Object) this);
    }

    /**
     * interactAt is a separate method from interact, with a hit position, so it needs its own
     * hook.
     */
    @Inject(method = "interactAt", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeInteractAt(class_1657 player, class_243 hitPos, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1297) (Object) this);
    }

    /**
     * This covers damage as declared on class_1297 itself. Overrides in subclasses bypass this
     * hook unless they call super.
     */
    @Inject(method = "damage", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1297) (Object) this);
    }

    /**
     * Runs before remove does anything, so the manager gets the entity while it is still
     * unremoved.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void rollbackResurgence$captureBeforeRemove(class_1297.class_5529 reason, CallbackInfo ci) {
        ReturnByDeathMod.getSnapshotManager().onBeforeEntityNbtChange((class_1297) (Object) this);
    }
}
