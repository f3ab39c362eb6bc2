// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's connection; packets sent are kept in sentPackets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3244 {
	public class_3222 field_14140;
	// every packet sent to this player's client, in order
	public final List<class_2596<?>> sentPackets = new ArrayList<>();
	private int requestedTeleportId;

	public class_3244(class_3222 player) {
		this.field_14140 = player;
		player.field_13987 = this;
	}

	/**
	 * Packets are only recorded here; vanilla writes them to the client's connection.
	 */
	public void method_14364(class_2596<?> packet) {
		sentPackets.add(packet);
	}

	// requestTeleport: moves the player and tells its client (which would confirm with the teleport id)
	public void method_14363(double x, double y, double z, float yaw, float pitch) {
		field_14140.method_5808(x, y, z, yaw, pitch);
		method_14364(new class_2708(x, y, z, yaw, pitch, ++requestedTeleportId));
	}

	// Packets of one type sent so far (stand-in helper for hosts and tests).
	public <P> List<P> sentPackets(Class<P> type) {
		List<P> result = new ArrayList<>();
		for (class_2596<?> packet : sentPackets) {
			if (type.isInstance(packet)) {
				result.add(type.cast(packet));
			}
		}
		return result;
	}
}
