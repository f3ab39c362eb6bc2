// Stand-in for Valkyrien Skies core's VsiCoreCommands: the core's commands; a teleport moves a ship within its dimension.
package org.valkyrienskies.core.internal;

import org.joml.Vector3d;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl;

public class VsiCoreCommands {
	public void teleportShip(ServerShipWorld world, ServerShip ship, ShipTeleportData data) {
		if (world.getAllShips().getById(ship.getId()) != ship) {
			throw new IllegalArgumentException("Ship " + ship.getId() + " is not in this ship world");
		}
		// Another dimension throws here, unlike Valkyrien Skies core, which moves the ship there.
		if (data.getNewDimension() != null && !data.getNewDimension().equals(ship.getChunkClaimDimension())) {
			throw new IllegalArgumentException("Ship " + ship.getId() + " cannot leave " + ship.getChunkClaimDimension());
		}
		BodyTransform old = ship.getTransform();
		Double scale = data.getNewScale();
		BodyTransform transform = new BodyTransformImpl(data.getNewPos(), data.getNewRot(),
				scale != null ? new Vector3d(scale, scale, scale) : old.getScaling(),
				data.getNewPosInShip() != null ? data.getNewPosInShip() : old.getPositionInModel());
		ship.setKinematics(transform.withVelocity(data.getNewVel(), data.getNewOmega()));
	}
}
