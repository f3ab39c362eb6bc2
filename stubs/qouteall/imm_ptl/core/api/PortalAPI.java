// Stand-in for Immersive Portals' PortalAPI: its teleport moves a player to another world seamlessly (no respawn for a player).
package qouteall.imm_ptl.core.api;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class PortalAPI {
	public static void teleportEntity(class_1297 entity, class_3218 targetWorld, class_243 targetPos) {
		if (!targetWorld.method_8621().method_11952(class_2338.method_49638(targetPos))) {
			throw new IllegalArgumentException("Cannot teleport to " + targetPos + ": outside the world border");
		}
		// Non-players throw here; Immersive Portals teleports any entity.
		if (!(entity instanceof class_3222 player)) {
			throw new IllegalArgumentException("The stand-in teleports players only");
		}
		if (player.method_51469() != targetWorld) {
			player.method_51469().removePlayer(player);
			player.method_5866(targetWorld);
			targetWorld.addPlayer(player);
		}
		entity.method_5814(targetPos.field_1352, targetPos.field_1351, targetPos.field_1350);
	}
}
