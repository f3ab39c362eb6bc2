/*
 * Exposes two private fields of class_26 as Mixin-generated getters: the loadedStates map from
 * String to class_18, and the directory File.
 */
package com.example.returnbydeath.mixin;

import java.io.File;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_26;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_26.class)
public interface PersistentStateManagerAccessor {
    @Accessor("loadedStates")
    Map<String, class_18> rollbackResurgence$getLoadedStates();

    @Accessor("directory")
    File rollbackResurgence$getDirectory();
}
