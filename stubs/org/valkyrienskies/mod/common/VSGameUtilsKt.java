// Stand-in for Valkyrien Skies' VSGameUtilsKt: the game-side helpers; each server world keeps its ship world in its ship data.
package org.valkyrienskies.mod.common;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_3218;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.internal.VsiCoreCommands;

public final class VSGameUtilsKt {
	private static final VsiCoreCommands VS_CORE = new VsiCoreCommands();

	private VSGameUtilsKt() {
	}

	public static VsiCoreCommands getVsCore() {
		return VS_CORE;
	}

	public static ServerShipWorld getShipObjectWorld(class_3218 world) {
		return ShipSavedData.get(world).getShipWorld();
	}

	public static String getDimensionId(class_1937 world) {
		return "minecraft:dimension:" + world.method_27983().method_29177();
	}

	public static boolean isChunkInShipyard(class_1937 world, int chunkX, int chunkZ) {
		return chunkX >= ServerShipWorld.SHIPYARD_START_CHUNK && chunkZ >= ServerShipWorld.SHIPYARD_START_CHUNK;
	}

	public static boolean isBlockInShipyard(class_1937 world, class_2338 pos) {
		return isChunkInShipyard(world, pos.method_10263() >> 4, pos.method_10260() >> 4);
	}

	// the ship whose claim holds that shipyard position, or null
	public static ServerShip getLoadedShipManagingPos(class_1937 world, class_2382 pos) {
		int chunkX = pos.method_10263() >> 4;
		int chunkZ = pos.method_10260() >> 4;
		// Any world that is not a server world gives null in this stub, unlike Valkyrien Skies,
		// which also looks up the ships loaded in a client world.
		if (!(world instanceof class_3218 serverWorld) || !isChunkInShipyard(world, chunkX, chunkZ)) {
			return null;
		}
		for (ServerShip ship : getShipObjectWorld(serverWorld).getAllShips()) {
			if (ship.claimsChunk(chunkX, chunkZ)) {
				return ship;
			}
		}
		return null;
	}
}
