// Stand-in for Valkyrien Skies' ShipMountingEntity: the seat entity a player rides on a ship; the controller seat drives it.
package org.valkyrienskies.mod.common.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ShipMountingEntity extends net.minecraft.class_1297 {
	// Valkyrien Skies registers this type at start; seats are not saved
	public static final class_1299<ShipMountingEntity> TYPE = class_2378.method_10230(class_7923.field_41177,
			new class_2960("valkyrienskies", "ship_mounting_entity"), new class_1299<>(ShipMountingEntity::new, class_1311.field_17715, 0.5F, 0.5F, false, false));

	private boolean isController;

	public ShipMountingEntity(class_1299<? extends ShipMountingEntity> type, class_1937 world) {
		super(type, world);
	}

	public boolean isController() {
		return isController;
	}

	public void setController(boolean isController) {
		this.isController = isController;
	}
}
