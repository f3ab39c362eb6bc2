// Stand-in for Minecraft's ActionResult (class_1269): outcome of an interaction, in vanilla order.
package net.minecraft;

public enum class_1269 {
	field_5812, // SUCCESS
	field_21466, // CONSUME
	field_5811, // PASS
	field_5814; // FAIL
}
