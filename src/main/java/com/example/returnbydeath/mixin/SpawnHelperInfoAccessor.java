/*
 * Invoker mixin on class_1948.class_5262 that exposes isBelowCap, test and run.
 * SpawnHelperWitchFragranceSpawnMixin uses isBelowCap to gate its extra spawn passes, and passes
 * test and run as method references for the checker and runner of its daytime pass.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1923;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_2791;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1948.class_5262.class)
public interface SpawnHelperInfoAccessor {
	@Invoker("isBelowCap")
	boolean rollbackResurgence$isBelowCap(class_1311 spawnGroup, class_1923 chunkPos);

	@Invoker("test")
	boolean rollbackResurgence$test(class_1299<?> entityType, class_2338 pos, class_2791 chunk);

	@Invoker("run")
	void rollbackResurgence$run(class_1308 mob, class_2791 chunk);
}
