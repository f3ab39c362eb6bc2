// Stand-in for Minecraft's ServerPlayerInteractionManager (class_3225): the player's game mode on the server.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;

public class class_3225 {
	protected final class_3222 field_14008;
	private class_1934 gameMode = class_1934.field_9215;
	private class_1934 previousGameMode;

	public class_3225(class_3222 player) {
		this.field_14008 = player;
	}

	public class_1934 method_14257() {
		return gameMode;
	}

	public class_1934 method_30119() {
		return previousGameMode;
	}

	// changeGameMode: false when already in that mode
	public boolean method_30118(class_1934 gameMode) {
		if (gameMode == this.gameMode) {
			return false;
		}
		method_14261(gameMode, this.gameMode);
		return true;
	}

	// setGameMode(gameMode, previous): updates abilities and tells every player's tab list
	protected void method_14261(class_1934 gameMode, class_1934 previousGameMode) {
		this.previousGameMode = previousGameMode;
		this.gameMode = gameMode;
		field_14008.method_31549().update(gameMode);
		field_14008.method_7355();
		if (field_14008.field_13995 != null && field_14008.field_13995.method_3760() != null) {
			field_14008.field_13995.method_3760().method_14581(new class_2703(class_2703.class_5893.field_29137, field_14008));
		}
	}

	// interactBlock: Fabric's UseBlockCallback first; then the block's use, where a bed puts the player to sleep
	public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) {
		class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hitResult);
		if (result != class_1269.field_5811) {
			return result;
		}
		if (world.method_8320(hitResult.method_17777()).method_26164(class_3481.field_16443)) {
			return player.trySleep(hitResult.method_17777()) == null ? class_1269.field_5812 : class_1269.field_21466;
		}
		return class_1269.field_5811;
	}
}
