// Stand-in for Minecraft's Screen (class_437): a GUI screen with a title; the client only tracks which one is open.
package net.minecraft;

public abstract class class_437 {
	protected final class_2561 field_22785;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}
}
