// Stand-in for Minecraft's SaveVersion (class_6595): the data version a save is written with.
package net.minecraft;

public class class_6595 {
	private final int id;

	public class_6595(int id, String series) {
		// The series is dropped; Minecraft's SaveVersion keeps it.
		this.id = id;
	}

	public int method_38494() {
		return id;
	}
}
