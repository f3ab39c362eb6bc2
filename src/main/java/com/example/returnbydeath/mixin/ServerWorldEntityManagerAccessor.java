/*
 * Accessor on class_3218 that returns its entityManager field as a class_5579 of class_1297.
 * ServerEntityManagerAccessor can then be cast onto that object.
 */
package com.example.returnbydeath.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3218.class)
public interface ServerWorldEntityManagerAccessor {
	@Accessor("entityManager")
	class_5579<class_1297> rollbackResurgence$getEntityManager();
}
