// Stand-in for Valkyrien Skies core's BodyKinematics: a body's transform with its velocity and angular velocity.
package org.valkyrienskies.core.api.bodies.properties;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class BodyKinematics {
	private final BodyTransform transform;
	private final Vector3dc velocity;
	private final Vector3dc angularVelocity;

	public BodyKinematics(BodyTransform transform, Vector3dc velocity, Vector3dc angularVelocity) {
		this.transform = transform;
		this.velocity = new Vector3d(velocity);
		this.angularVelocity = new Vector3d(angularVelocity);
	}

	public BodyTransform getTransform() {
		return transform;
	}

	public Vector3dc getVelocity() {
		return velocity;
	}

	public Vector3dc getAngularVelocity() {
		return angularVelocity;
	}
}
