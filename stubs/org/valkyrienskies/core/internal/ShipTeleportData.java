// Stand-in for Valkyrien Skies core's ShipTeleportData: where a teleport puts a ship and how it leaves it moving.
package org.valkyrienskies.core.internal;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface ShipTeleportData {
	Vector3dc getNewPos();

	Quaterniondc getNewRot();

	Vector3dc getNewVel();

	Vector3dc getNewOmega();

	String getNewDimension();

	Double getNewScale();

	Vector3dc getNewPosInShip();
}
