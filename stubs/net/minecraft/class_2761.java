// Stand-in for Minecraft's WorldTimeUpdateS2CPacket (class_2761): world time and time of day (negative = frozen).
package net.minecraft;

public record class_2761(long time, long timeOfDay) implements class_2596<Object> {
	public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
		this(time, doDaylightCycle ? timeOfDay : (timeOfDay == 0L ? -1L : -timeOfDay));
	}
}
