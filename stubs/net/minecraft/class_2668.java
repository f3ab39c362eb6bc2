// Stand-in for Minecraft's GameStateChangeS2CPacket (class_2668): a game state event (rain, game mode ...) and its value.
package net.minecraft;

public record class_2668(class_2668.class_5402 reason, float value) implements class_2596<Object> {
	public static final class_5402 field_25646 = new class_5402(1);
	public static final class_5402 field_25647 = new class_5402(2);
	public static final class_5402 field_25648 = new class_5402(3);
	public static final class_5402 field_25652 = new class_5402(7);
	public static final class_5402 field_25653 = new class_5402(8);

	public static class class_5402 {
		public final int id;

		public class_5402(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "Reason[" + id + "]";
		}
	}
}
