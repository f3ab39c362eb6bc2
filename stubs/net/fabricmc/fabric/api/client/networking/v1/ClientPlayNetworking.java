// Stand-in for Fabric API's ClientPlayNetworking: client-side play channels, looped back to the integrated server (LoopbackNetworking).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
	private ClientPlayNetworking() {
	}

	/** Registers the receiver of a channel; false (and nothing changes) if the channel already has one. */
	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return LoopbackNetworking.CLIENT_RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean canSend(class_2960 channel) {
		return LoopbackNetworking.canSendToServer(channel);
	}

	public static void send(class_2960 channel, class_2540 buf) {
		LoopbackNetworking.sendToServer(channel, buf);
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
	}
}
