/*
 * Mixin accessor on class_3767 that gives direct access to its raids map and write access to its
 * nextAvailableId and currentTime int fields, so outside code can replace those counters along
 * with the map's contents.
 */
package com.example.returnbydeath.mixin;

import java.util.Map;

import net.minecraft.class_3765;
import net.minecraft.class_3767;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3767.class)
public interface RaidManagerAccessor {
	@Accessor("raids")
	Map<Integer, class_3765> rollbackResurgence$getRaids();

	@Accessor("nextAvailableId")
	void rollbackResurgence$setNextAvailableId(int nextAvailableId);

	@Accessor("currentTime")
	void rollbackResurgence$setCurrentTime(int currentTime);
}
