/*
 * Reports a block position to the snapshot manager just before a class_2818 on a class_3218 world
 * changes it, while the old state is still in place.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2818.class)
public abstract class WorldChunkBlockChangeMixin {
	@Shadow
	@Final
	class_1937 field_12858;

	@Shadow
	public abstract class_2680 method_8320(class_2338 pos);

	@Inject(method = "setBlockState", at = @At("HEAD"))
	private void rollbackResurgence$captureChunkBlockBeforeChange(class_2338 pos, class_2680 state, boolean moved,
			CallbackInfoReturnable<class_2680> cir) {
		// The current state is read with method_8320 before the change. Calls that set the same
		// state again are skipped, and chunks whose field_12858 is not a class_3218 never report.
		if (this.field_12858 instanceof class_3218 serverWorld && !this.method_8320(pos).equals(state)) {
			ReturnByDeathMod.getSnapshotManager().onBeforeBlockChange(serverWorld, pos);
		}
	}
}
