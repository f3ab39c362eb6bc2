/*
 * Mixin interface on class_5579 that exposes its dataAccess field, typed by the manager's entity
 * parameter T, and lets callers invoke loadChunks on demand.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_5568;
import net.minecraft.class_5571;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_5579.class)
public interface ServerEntityManagerAccessor<T extends class_5568> {
	@Accessor("dataAccess")
	class_5571<T> rollbackResurgence$getDataAccess();

	@Invoker("loadChunks")
	void rollbackResurgence$loadChunks();
}
