// Stand-in for Minecraft's CollisionView (class_1941): world border and block collisions.
package net.minecraft;

public interface class_1941 extends class_1922 {
	class_2784 method_8621();

	// isSpaceEmpty(box): no solid block intersects the box
	default boolean method_18026(class_238 box) {
		int minX = (int) Math.floor(box.field_1323), maxX = (int) Math.ceil(box.field_1320) - 1;
		int minY = Math.max((int) Math.floor(box.field_1322), this.method_31607());
		int maxY = Math.min((int) Math.ceil(box.field_1325) - 1, this.method_31600() - 1);
		int minZ = (int) Math.floor(box.field_1321), maxZ = (int) Math.ceil(box.field_1324) - 1;
		class_2338.class_2339 pos = new class_2338.class_2339();
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					pos.method_10103(x, y, z);
					// Only solid blocks count here; vanilla tests each block's collision shape and
					// colliding entities as well.
					if (this.method_8320(pos).method_26212(this, pos)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
