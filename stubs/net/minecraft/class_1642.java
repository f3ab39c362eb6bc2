// Stand-in for Minecraft's ZombieEntity (class_1642): a monster that burns in daylight.
package net.minecraft;

import java.util.Map;

public class class_1642 extends class_1588 {
	public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23717, 35.0);
		defaults.put(class_5134.field_23719, 0.23);
		defaults.put(class_5134.field_23721, 3.0);
		defaults.put(class_5134.field_23724, 2.0);
	}

	// burnsInDaylight
	protected boolean method_7209() {
		return true;
	}

	// tickMovement: catches fire for 8 seconds in daylight unless a helmet is worn (the stand-in has no armor slots)
	@Override
	public void method_6007() {
		if (method_5805() && method_7209() && method_5972()) {
			method_5639(8);
		}
		super.method_6007();
	}
}
