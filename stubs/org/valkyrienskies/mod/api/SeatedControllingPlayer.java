// Stand-in for Valkyrien Skies' SeatedControllingPlayer: the ship attachment holding the seated pilot's input.
package org.valkyrienskies.mod.api;

public class SeatedControllingPlayer {
	private float forwardImpulse;
	private float leftImpulse;
	private float upImpulse;
	private boolean sprintOn;
	private boolean cruise;

	public float getForwardImpulse() {
		return forwardImpulse;
	}

	public void setForwardImpulse(float forwardImpulse) {
		this.forwardImpulse = forwardImpulse;
	}

	public void setLeftImpulse(float leftImpulse) {
		this.leftImpulse = leftImpulse;
	}

	public void setUpImpulse(float upImpulse) {
		this.upImpulse = upImpulse;
	}

	public void setSprintOn(boolean sprintOn) {
		this.sprintOn = sprintOn;
	}

	public boolean getCruise() {
		return cruise;
	}

	public void setCruise(boolean cruise) {
		this.cruise = cruise;
	}
}
