// Stand-in for Fabric API's ServerPlayNetworking: server-side play channels, looped back to the local client (LoopbackNetworking).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {
	}

	/** Registers the receiver of a channel; false (and nothing changes) if the channel already has one. */
	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return LoopbackNetworking.SERVER_RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean canSend(class_3222 player, class_2960 channel) {
		return LoopbackNetworking.canSendToClient(player, channel);
	}

	public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
		LoopbackNetworking.sendToClient(player, channel, buf);
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
	}
}
