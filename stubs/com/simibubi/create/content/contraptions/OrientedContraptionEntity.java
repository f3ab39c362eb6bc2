// Stand-in for Create's OrientedContraptionEntity: a moving contraption (blocks carried as one entity) facing one way.
package com.simibubi.create.content.contraptions;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class OrientedContraptionEntity extends net.minecraft.class_1297 {
	// Create registers this type at start
	public static final class_1299<OrientedContraptionEntity> TYPE = class_2378.method_10230(class_7923.field_41177,
			new class_2960("create", "contraption"), new class_1299<>(OrientedContraptionEntity::new, class_1311.field_17715, 1.0F, 1.0F, true, false));

	public OrientedContraptionEntity(class_1299<? extends OrientedContraptionEntity> type, class_1937 world) {
		super(type, world);
	}
}
