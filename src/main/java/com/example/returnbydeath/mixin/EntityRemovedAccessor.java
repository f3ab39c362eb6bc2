/*
 * Exposes class_1297's unsetRemoved method as a Mixin invoker, so any entity cast to this
 * interface can have it called.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1297.class)
public interface EntityRemovedAccessor {
    @Invoker("unsetRemoved")
    void rollbackResurgence$unsetRemoved();
}
