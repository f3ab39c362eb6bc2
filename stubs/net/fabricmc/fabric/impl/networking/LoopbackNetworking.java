// Stand-in for Fabric API's networking implementation: play packets loop back inside one process between the server stand-in and the local client (class_310).
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LoopbackNetworking {
	public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
	public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

	private LoopbackNetworking() {
	}

	/** The local client, if its player is the given server player (same UUID); else null. */
	private static class_310 clientOf(class_3222 player) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || player == null) {
			return null;
		}
		return client.field_1724.method_5667().equals(player.method_5667()) ? client : null;
	}

	/** The server player that the local client plays, on the server it is connected to; else null. */
	private static class_3222 serverPlayerOfClient() {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) {
			return null;
		}
		MinecraftServer server = client.connectedServer();
		return server == null ? null : server.method_3760().method_14602(client.field_1724.method_5667());
	}

	public static boolean canSendToClient(class_3222 player, class_2960 channel) {
		return CLIENT_RECEIVERS.containsKey(channel) && clientOf(player) != null;
	}

	/** Hands a copy of the buffer to the client's receiver on the client thread; a player with no local client gets nothing. */
	public static void sendToClient(class_3222 player, class_2960 channel, class_2540 buf) {
		class_310 client = clientOf(player);
		ClientPlayNetworking.PlayChannelHandler receiver = CLIENT_RECEIVERS.get(channel);
		if (client == null || receiver == null) {
			// Fabric would send to any connected player; only the local one is reached here.
			return;
		}
		class_2540 copy = new class_2540(buf);
		client.execute(() -> receiver.receive(client, client.method_1562(), copy, ClientPlayNetworking::send));
	}

	public static boolean canSendToServer(class_2960 channel) {
		return SERVER_RECEIVERS.containsKey(channel) && serverPlayerOfClient() != null;
	}

	/** Hands a copy of the buffer to the server's receiver on the server thread, for the client's server player. */
	public static void sendToServer(class_2960 channel, class_2540 buf) {
		class_3222 player = serverPlayerOfClient();
		if (player == null) {
			throw new IllegalStateException("Cannot send packets when not in game!");
		}
		ServerPlayNetworking.PlayChannelHandler receiver = SERVER_RECEIVERS.get(channel);
		if (receiver == null) {
			return;
		}
		MinecraftServer server = class_310.method_1551().connectedServer();
		class_2540 copy = new class_2540(buf);
		server.execute(() -> receiver.receive(server, player, player.field_13987, copy, (id, b) -> ServerPlayNetworking.send(player, id, b)));
	}
}
