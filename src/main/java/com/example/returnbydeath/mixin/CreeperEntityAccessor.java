/*
 * Exposes the lastFuseTime and currentFuseTime fields of class_1548 as getters and setters. Mixin
 * generates these, so callers cast an instance to this interface to reach them.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1548;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1548.class)
public interface CreeperEntityAccessor {
    @Accessor("lastFuseTime")
    int rollbackResurgence$getLastFuseTime();

    @Accessor("lastFuseTime")
    void rollbackResurgence$setLastFuseTime(int lastFuseTime);

    @Accessor("currentFuseTime")
    int rollbackResurgence$getCurrentFuseTime();

    @Accessor("currentFuseTime")
    void rollbackResurgence$setCurrentFuseTime(int currentFuseTime);
}
