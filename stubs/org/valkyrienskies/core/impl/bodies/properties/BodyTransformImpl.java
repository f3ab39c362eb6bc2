// Stand-in for Valkyrien Skies core's BodyTransformImpl: the plain, immutable BodyTransform.
package org.valkyrienskies.core.impl.bodies.properties;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.bodies.properties.BodyKinematics;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;

public class BodyTransformImpl implements BodyTransform {
	private final Vector3dc position;
	private final Quaterniondc rotation;
	private final Vector3dc scaling;
	private final Vector3dc positionInModel;

	public BodyTransformImpl(Vector3dc position, Quaterniondc rotation, Vector3dc scaling, Vector3dc positionInModel) {
		this.position = new Vector3d(position);
		this.rotation = new Quaterniond(rotation);
		this.scaling = new Vector3d(scaling);
		this.positionInModel = new Vector3d(positionInModel);
	}

	@Override
	public Vector3dc getPosition() {
		return position;
	}

	@Override
	public Quaterniondc getRotation() {
		return rotation;
	}

	@Override
	public Vector3dc getScaling() {
		return scaling;
	}

	@Override
	public Vector3dc getPositionInModel() {
		return positionInModel;
	}

	@Override
	public BodyKinematics withVelocity(Vector3dc velocity, Vector3dc angularVelocity) {
		return new BodyKinematics(this, velocity, angularVelocity);
	}
}
