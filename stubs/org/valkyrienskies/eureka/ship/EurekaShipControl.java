// Stand-in for Eureka's EurekaShipControl: the ship attachment that drives a ship from its helm: pilot, input, power and cruise.
package org.valkyrienskies.eureka.ship;

import net.minecraft.class_1657;
import org.valkyrienskies.mod.api.SeatedControllingPlayer;

/**
 * Unlike Eureka's class, this one applies no forces to the ship from these values.
 */
public class EurekaShipControl {
	private class_1657 seatedPlayer;
	// the pilot's input as last read from the helm
	private SeatedControllingPlayer controlData;
	private double extraForceLinear;
	private double extraForceAngular;
	private double powerLinear;
	private double powerAngular;
	private double oldSpeed;
	private boolean wasCruisePressed;
	private boolean isCruising;

	public class_1657 getSeatedPlayer() {
		return seatedPlayer;
	}

	public void setSeatedPlayer(class_1657 seatedPlayer) {
		this.seatedPlayer = seatedPlayer;
	}

	public double getPowerLinear() {
		return powerLinear;
	}

	public void setPowerLinear(double powerLinear) {
		this.powerLinear = powerLinear;
	}

	public void setPowerAngular(double powerAngular) {
		this.powerAngular = powerAngular;
	}

	public void setOldSpeed(double oldSpeed) {
		this.oldSpeed = oldSpeed;
	}

	public boolean isCruising() {
		return isCruising;
	}

	public void setCruising(boolean isCruising) {
		this.isCruising = isCruising;
	}
}
