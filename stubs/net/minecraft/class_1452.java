// Stand-in for Minecraft's PigEntity (class_1452): a passive mob with 10 health.
package net.minecraft;

import java.util.Map;

public class class_1452 extends class_1429 {
	public class_1452(class_1299<? extends class_1452> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23716, 10.0);
		defaults.put(class_5134.field_23719, 0.25);
	}
}
