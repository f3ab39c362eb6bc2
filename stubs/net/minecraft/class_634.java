// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client end of the in-process connection to an integrated server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_634 {
	// The server's player for this connection: what vanilla learns through player list packets (game mode) is read from it.
	private final class_3222 serverPlayer;

	public class_634(class_3222 serverPlayer) {
		this.serverPlayer = serverPlayer;
	}

	public GameProfile method_2879() {
		return serverPlayer.method_7334();
	}

	public class_3222 getServerPlayer() {
		return serverPlayer;
	}
}
