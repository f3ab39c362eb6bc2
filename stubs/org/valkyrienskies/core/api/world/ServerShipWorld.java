// Stand-in for Valkyrien Skies core's ServerShipWorld: the ships of one dimension; a new ship gets the next claim in the shipyard.
package org.valkyrienskies.core.api.world;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3ic;
import org.valkyrienskies.core.api.ships.QueryableShipData;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl;

public class ServerShipWorld {
	// first shipyard chunk on both axes; claims follow each other along X
	public static final int SHIPYARD_START_CHUNK = 100_000;

	private final QueryableShipData allShips = new QueryableShipData();
	private final Runnable changed;
	private long nextId = 1;

	public ServerShipWorld(Runnable changed) {
		this.changed = changed;
	}

	public QueryableShipData getAllShips() {
		return allShips;
	}

	// adds a ship read from saved data
	public void load(ServerShip ship) {
		allShips.add(ship);
		nextId = Math.max(nextId, ship.getId() + 1);
	}

	// a ship of one block at that world position, its model at the centre of its new claim
	public ServerShip createNewShipAtBlock(Vector3ic blockPosInWorld, boolean createShipObjectImmediately, double scaling, String dimensionId) {
		int claimX = SHIPYARD_START_CHUNK + allShips.size() * ServerShip.CLAIM_CHUNKS;
		int claimZ = SHIPYARD_START_CHUNK;
		int half = ServerShip.CLAIM_CHUNKS * 8;
		Vector3d positionInModel = new Vector3d(claimX * 16 + half + 0.5, blockPosInWorld.y() + 0.5, claimZ * 16 + half + 0.5);
		Vector3d position = new Vector3d(blockPosInWorld.x() + 0.5, blockPosInWorld.y() + 0.5, blockPosInWorld.z() + 0.5);
		long id = nextId++;
		ServerShip ship = new ServerShip(id, "ship-" + id, dimensionId, claimX, claimZ,
				new BodyTransformImpl(position, new Quaterniond(), new Vector3d(scaling, scaling, scaling), positionInModel));
		allShips.add(ship);
		changed.run();
		return ship;
	}
}
