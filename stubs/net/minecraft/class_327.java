// Stand-in for Minecraft's TextRenderer (class_327): a fixed-width font, 6 pixels a character and 9 pixels a line.
package net.minecraft;

public class class_327 {
	private static final int CHAR_WIDTH = 6;
	public final int field_2000 = 9;

	public int method_27525(class_5348 text) {
		// Every character is 6 pixels wide here; vanilla measures each glyph.
		return text.getString().length() * CHAR_WIDTH;
	}
}
