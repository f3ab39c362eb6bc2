// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): a player as the client sees it.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
	public class_742(class_638 world, GameProfile profile) {
		super(world, world.method_43126(), 0.0f, profile);
	}

	// Vanilla reads the game mode from the player list the server sends; here from the server's player of the connection.
	@Override
	public boolean method_7325() {
		class_3222 serverPlayer = serverPlayer();
		return serverPlayer != null && serverPlayer.method_7325();
	}

	@Override
	public boolean method_7337() {
		class_3222 serverPlayer = serverPlayer();
		return serverPlayer != null && serverPlayer.method_7337();
	}

	private class_3222 serverPlayer() {
		class_634 handler = class_310.method_1551().method_1562();
		return handler != null && handler.method_2879().getId().equals(method_5667()) ? handler.getServerPlayer() : null;
	}
}
