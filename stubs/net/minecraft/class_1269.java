// Stand-in for Minecraft's ActionResult (class_1269): outcome of an interaction, in vanilla order.
package net.minecraft;

public enum class_1269 {
	field_5812, // SUCCESS
	field_21466, // CONSUME
	field_5811, // PASS
	field_5814; // FAIL

	// isAccepted: SUCCESS or CONSUME
	public boolean method_23665() {
		return this == field_5812 || this == field_21466;
	}

	// shouldSwingHand
	public boolean method_23666() {
		return this == field_5812;
	}
}
