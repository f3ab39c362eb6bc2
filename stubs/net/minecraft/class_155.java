// Stand-in for Minecraft's SharedConstants (class_155): the running version, 1.20.1 (data version 3465).
package net.minecraft;

public final class class_155 {
	private static final class_6489 GAME_VERSION = new class_6489() {
		private final class_6595 saveVersion = new class_6595(3465, "main");

		public class_6595 method_37912() {
			return saveVersion;
		}
	};

	private class_155() {
	}

	public static class_6489 method_16673() {
		return GAME_VERSION;
	}
}
