// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client end of the in-process connection to an integrated server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_634 {
	private final GameProfile profile;
	// The server's player for this connection: what vanilla learns through player list packets (game mode) is read from it.
	private final class_3222 serverPlayer;

	public class_634(GameProfile profile, class_3222 serverPlayer) {
		this.profile = profile;
		this.serverPlayer = serverPlayer;
	}

	public GameProfile method_2879() {
		return profile;
	}

	public class_3222 getServerPlayer() {
		return serverPlayer;
	}
}
