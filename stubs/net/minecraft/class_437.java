// Stand-in for Minecraft's Screen (class_437): a GUI screen (its title is not kept); the client only tracks which one is open.
package net.minecraft;

public abstract class class_437 {
	protected class_437(class_2561 title) {
	}
}
