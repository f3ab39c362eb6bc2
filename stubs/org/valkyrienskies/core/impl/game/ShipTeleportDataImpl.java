// Stand-in for Valkyrien Skies core's ShipTeleportDataImpl: the plain ShipTeleportData; the scale is one number for all axes, and null keeps the ship's own scale.
package org.valkyrienskies.core.impl.game;

import java.util.Objects;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.valkyrienskies.core.internal.ShipTeleportData;

public class ShipTeleportDataImpl implements ShipTeleportData {
	private final Vector3dc newPos;
	private final Quaterniondc newRot;
	private final Vector3dc newVel;
	private final Vector3dc newOmega;
	private final String newDimension;
	// null: the ship keeps its own scale
	private final Double newScale;
	// null: the ship keeps its own centre in the shipyard
	private final Vector3dc newPosInShip;

	public ShipTeleportDataImpl(Vector3dc newPos, Quaterniondc newRot, Vector3dc newVel, Vector3dc newOmega, String newDimension,
			Double newScale, Vector3dc newPosInShip) {
		this.newPos = Objects.requireNonNull(newPos, "newPos");
		this.newRot = Objects.requireNonNull(newRot, "newRot");
		this.newVel = Objects.requireNonNull(newVel, "newVel");
		this.newOmega = Objects.requireNonNull(newOmega, "newOmega");
		this.newDimension = newDimension;
		this.newScale = newScale;
		this.newPosInShip = newPosInShip;
	}

	@Override
	public Vector3dc getNewPos() {
		return newPos;
	}

	@Override
	public Quaterniondc getNewRot() {
		return newRot;
	}

	@Override
	public Vector3dc getNewVel() {
		return newVel;
	}

	@Override
	public Vector3dc getNewOmega() {
		return newOmega;
	}

	@Override
	public String getNewDimension() {
		return newDimension;
	}

	@Override
	public Double getNewScale() {
		return newScale;
	}

	@Override
	public Vector3dc getNewPosInShip() {
		return newPosInShip;
	}
}
