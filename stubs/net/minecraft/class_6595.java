// Stand-in for Minecraft's SaveVersion (class_6595): the data version a save is written with.
package net.minecraft;

public class class_6595 {
	private final int id;
	private final String series;

	public class_6595(int id, String series) {
		this.id = id;
		this.series = series;
	}

	public int method_38494() {
		return id;
	}
}
