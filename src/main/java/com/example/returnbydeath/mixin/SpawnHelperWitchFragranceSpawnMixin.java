/*
 * Adds extra monster spawn passes to class_1948's spawn for chunks that the snapshot manager ties
 * to witch fragrance. One path replaces each per-group spawnEntitiesInChunk call: it always runs
 * the original call, then adds a number of extra passes given in tenths, but only for
 * class_1311.field_6302 while comp_642 is true and method_8530 is false. The other path runs after
 * spawn finishes, only while method_8530 is true, and adds one pass. Each extra pass runs inside
 * runWitchFragranceExtraSpawnPass, whose flag SpawnRestrictionWitchFragranceMixin reads, and runs
 * only while isBelowCap holds.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.ReturnByDeathMod;

import net.minecraft.class_1267;
import net.minecraft.class_1311;
import net.minecraft.class_1948;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1948.class)
public abstract class SpawnHelperWitchFragranceSpawnMixin {
	@Redirect(method = "spawn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/SpawnHelper;spawnEntitiesInChunk(Lnet/minecraft/entity/SpawnGroup;Lnet/minecraft/server/world/ServerWorld;Lnet/minecraft/world/chunk/WorldChunk;Lnet/minecraft/world/SpawnHelper$Checker;Lnet/minecraft/world/SpawnHelper$Runner;)V"))
	private static void rollbackResurgence$doubleWitchFragranceNightMonsterSpawns(class_1311 group,
			class_3218 world, class_2818 chunk, class_1948.class_5261 checker, class_1948.class_5259 runner,
			class_3218 originalWorld, class_2818 originalChunk, class_1948.class_5262 info, boolean spawnAnimals,
			boolean spawnMonsters, boolean rareSpawn) {
		// The original call runs first and always, so this redirect never removes normal spawning
		// for any group.
		class_1948.method_8663(group, world, chunk, checker, runner);

		// Only monsters, only in dimensions with sky light, and only at night.
		if (group != class_1311.field_6302 || !world.method_8597().comp_642() || world.method_8530()) {
			return;
		}

		// Extra passes are given in tenths: whole passes always run, the remainder runs by chance
		int extraPassTenths = ReturnByDeathMod.getSnapshotManager()
				.getWitchFragranceNightSpawnExtraPassTenths(world, chunk.method_12004());
		if (extraPassTenths <= 0) {
			return;
		}

		// For example, 25 tenths gives 2 guaranteed passes and a remainder of 5; the third pass
		// runs only when method_43048(10) returns a value below 5.
		int guaranteedExtraPasses = extraPassTenths / 10;
		int fractionalExtraPassTenths = extraPassTenths % 10;
		SpawnHelperInfoAccessor infoAccessor = (SpawnHelperInfoAccessor) info;
		ReturnByDeathMod.runWitchFragranceExtraSpawnPass(() -> {
			for (int i = 0; i < guaranteedExtraPasses; i++) {
				runExtraPassIfBelowCap(group, world, chunk, checker, runner, infoAccessor);
			}
			// The chance roll sits inside the same wrapped runnable as the guaranteed passes, so
			// every pass here counts as an extra pass.
			if (fractionalExtraPassTenths > 0
					&& world.method_8409().method_43048(10) < fractionalExtraPassTenths) {
				runExtraPassIfBelowCap(group, world, chunk, checker, runner, infoAccessor);
			}
		});
	}

	private static void runExtraPassIfBelowCap(class_1311 group, class_3218 world, class_2818 chunk,
			class_1948.class_5261 checker, class_1948.class_5259 runner, SpawnHelperInfoAccessor infoAccessor) {
		// The cap is checked again before each pass, so once an earlier pass brings the group to
		// its cap, later passes add nothing.
		if (infoAccessor.rollbackResurgence$isBelowCap(group, chunk.method_12004())) {
			class_1948.method_8663(group, world, chunk, checker, runner);
		}
	}

	/**
	 * By day, runs one extra monster pass for chunks in fragrance range, except on peaceful
	 * difficulty.
	 */
	@Inject(method = "spawn", at = @At("TAIL"))
	private static void rollbackResurgence$allowWitchFragranceDaylightMonsterSpawns(class_3218 world, class_2818 chunk,
			class_1948.class_5262 info, boolean spawnAnimals, boolean spawnMonsters, boolean rareSpawn,
			CallbackInfo ci) {
		// This path requires method_8530 to be true, and the redirect returns when it is true, so
		// the two paths never both add passes in one spawn call. Worlds on class_1267.field_5801
		// difficulty get no extra pass.
		if (!spawnMonsters || !world.method_8597().comp_642() || !world.method_8530()
				|| world.method_8407() == class_1267.field_5801
				|| !ReturnByDeathMod.getSnapshotManager().doesChunkIntersectWitchFragranceSpawnRange(world,
						chunk.method_12004())) {
			return;
		}

		SpawnHelperInfoAccessor infoAccessor = (SpawnHelperInfoAccessor) info;
		// The pass always uses field_6302, whichever groups spawn handled, and uses the info
		// object's own test and run as checker and runner.
		ReturnByDeathMod.runWitchFragranceExtraSpawnPass(() -> runExtraPassIfBelowCap(class_1311.field_6302, world,
				chunk, infoAccessor::rollbackResurgence$test, infoAccessor::rollbackResurgence$run, infoAccessor));
	}
}
