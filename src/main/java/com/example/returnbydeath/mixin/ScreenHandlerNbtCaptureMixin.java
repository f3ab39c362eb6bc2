/*
 * Before a class_1703 processes any slot click, reports each distinct backing inventory of its
 * slots to the snapshot manager. This gives the manager a chance to act on inventory state before
 * the click changes it.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2371;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public abstract class ScreenHandlerNbtCaptureMixin {
	@Shadow
	public class_2371<class_1735> field_7761;

	@Inject(method = "onSlotClick", at = @At("HEAD"))
	private void rollbackResurgence$captureInventoriesBeforeSlotClick(int slotIndex, int button,
			class_1713 actionType, class_1657 player, CallbackInfo ci) {
		// Capture each backing inventory only once, even if many slots share it
		Set<class_1263> captured = new HashSet<>();
		for (class_1735 slot : this.field_7761) {
			// Set.add returns false for an inventory already seen, so an inventory shared by many
			// slots is reported once. The click's own arguments are never consulted: every
			// inventory is reported, whichever slot was clicked.
			if (captured.add(slot.field_7871)) {
				ReturnByDeathMod.getSnapshotManager().onBeforeInventoryNbtChange(slot.field_7871);
			}
		}
	}
}
