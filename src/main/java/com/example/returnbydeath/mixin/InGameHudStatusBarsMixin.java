/*
 * On the client only, adds the sanity bar to class_329's renderStatusBars by calling
 * ReturnByDeathClient.renderSanityHud with the same class_332 argument.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudStatusBarsMixin {
    /**
     * A TAIL injection runs after the method's own drawing, so the sanity bar is drawn after every
     * status bar the method renders.
     */
    @Inject(method = "renderStatusBars", at = @At("TAIL"))
    private void returnByDeath$renderSanityStatusBar(class_332 context, CallbackInfo ci) {
        ReturnByDeathClient.renderSanityHud(context);
    }
}
