// Stand-in for Minecraft's SingleStackInventory (class_8181): an inventory of exactly one slot.
package net.minecraft;

public interface class_8181 extends class_1263 {
	default int method_5439() {
		return 1;
	}

	default boolean method_5442() {
		return this.method_5438(0).method_7960();
	}

	default class_1799 method_5441(int slot) {
		return this.method_5434(slot, Integer.MAX_VALUE);
	}

	default void method_5448() {
		this.method_5441(0);
	}
}
