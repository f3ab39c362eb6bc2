// Stand-in for Valkyrien Skies core's BodyTransform: where a ship's body is, how it is turned and scaled, and where its shipyard model is centred.
package org.valkyrienskies.core.api.bodies.properties;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface BodyTransform {
	Vector3dc getPosition();

	Quaterniondc getRotation();

	Vector3dc getScaling();

	Vector3dc getPositionInModel();

	BodyKinematics withVelocity(Vector3dc velocity, Vector3dc angularVelocity);
}
