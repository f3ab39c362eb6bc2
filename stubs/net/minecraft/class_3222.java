// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a connected player on the server; messages and sounds it gets are recorded.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	// Every chat and action-bar message sent to a player goes here too (null = nobody listens); the start example prints them.
	public static BiConsumer<class_3222, class_2561> MESSAGE_LISTENER;

	public final MinecraftServer field_13995;
	public final class_3225 field_13974;
	public class_3244 field_13987;
	// chat and action-bar messages this player received, in order; the action-bar ones also in actionBarMessages
	public final List<class_2561> receivedMessages = new ArrayList<>();
	public final List<class_2561> actionBarMessages = new ArrayList<>();
	// ids of the sounds played to this player, in order
	public final List<class_2960> playedSounds = new ArrayList<>();
	private float syncedHealth = -1.0E8F;

	/**
	 * The connection is made and attached here, so field_13987 is never null in this stub; vanilla
	 * attaches it later, when the player joins.
	 */
	public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
		super(world, world.method_43126(), 0.0F, profile);
		this.field_13995 = server;
		this.field_13974 = new class_3225(this);
		new class_3244(this);
		moveToSpawn(world);
	}

	// moveToSpawn: on top of the ground at the world spawn, raised until nothing solid is in the way
	private void moveToSpawn(class_3218 world) {
		class_2338 spawn = world.method_43126();
		int y = world.method_8597().comp_642() ? world.method_8624(class_2902.class_2903.field_13203, spawn.method_10263(), spawn.method_10260()) : spawn.method_10264();
		method_5808(spawn.method_10263() + 0.5, y, spawn.method_10260() + 0.5, 0.0F, 0.0F);
		while (!world.method_18026(method_5829()) && method_23318() < world.method_31600()) {
			method_5814(method_23317(), method_23318() + 1.0, method_23321());
		}
		method_22862();
	}

	public class_3218 method_51469() {
		return (class_3218) method_37908();
	}

	@Override
	public boolean method_7325() {
		return field_13974.method_14257() == class_1934.field_9219;
	}

	@Override
	public boolean method_7337() {
		return field_13974.method_14257() == class_1934.field_9220;
	}

	// --- client-bound things ---

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		// Messages are only recorded and passed to the listener here; vanilla sends them to the
		// client as a chat packet.
		receivedMessages.add(message);
		if (overlay) {
			actionBarMessages.add(message);
		}
		BiConsumer<class_3222, class_2561> listener = MESSAGE_LISTENER;
		if (listener != null) {
			listener.accept(this, message);
		}
	}

	@Override
	public void method_7355() {
		class_1656 abilities = method_31549();
		field_13987.method_14364(new class_2696(abilities.invulnerable, abilities.flying, abilities.allowFlying, abilities.creativeMode));
	}

	@Override
	public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
		// Only the id is kept; category, volume and pitch are ignored and no packet is sent,
		// unlike vanilla, which sends a sound packet.
		playedSounds.add(sound.method_14833());
	}

	public void method_14217() {
		syncedHealth = -1.0E8F;
	}

	// --- game mode ---

	public boolean method_7336(class_1934 gameMode) {
		if (!field_13974.method_30118(gameMode)) {
			return false;
		}
		field_13987.method_14364(new class_2668(class_2668.field_25648, gameMode.method_8379()));
		if (gameMode == class_1934.field_9219) {
			method_5848();
		}
		return true;
	}

	// setGameMode(nbt): "playerGameType" (survival when absent) and "previousPlayerGameType"
	public void method_32748(class_2487 nbt) {
		class_1934 mode = nbt.method_10573("playerGameType", 99) ? class_1934.method_8384(nbt.method_10550("playerGameType")) : class_1934.field_9215;
		class_1934 previous = nbt.method_10573("previousPlayerGameType", 3) ? class_1934.method_8384(nbt.method_10550("previousPlayerGameType")) : null;
		field_13974.method_14261(mode, previous);
	}

	// --- moving ---

	public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) {
		method_5848();
		if (targetWorld == method_37908()) {
			field_13987.method_14363(x, y, z, yaw, pitch);
			return;
		}
		class_3218 oldWorld = method_51469();
		method_5650(class_5529.CHANGED_DIMENSION);
		oldWorld.removePlayer(this);
		method_31482();
		method_5808(x, y, z, yaw, pitch);
		method_5866(targetWorld);
		field_13987.method_14364(new class_2724(targetWorld.method_27983()));
		targetWorld.addPlayer(this);
		field_13987.method_14363(x, y, z, yaw, pitch);
	}

	@Override
	public class_1658 trySleep(class_2338 pos) {
		if (method_6113() || !method_5805()) {
			return class_1658.OTHER_PROBLEM;
		}
		if (!method_37908().method_8597().comp_642()) {
			return class_1658.NOT_POSSIBLE_HERE;
		}
		if (Math.abs(method_23317() - (pos.method_10263() + 0.5)) > 3.0 || Math.abs(method_23318() - pos.method_10264()) > 2.0
				|| Math.abs(method_23321() - (pos.method_10260() + 0.5)) > 3.0) {
			return class_1658.TOO_FAR_AWAY;
		}
		if (method_37908().method_8530()) {
			return class_1658.NOT_POSSIBLE_NOW;
		}
		if (!method_7337()) {
			class_238 around = new class_238(pos.method_10263() - 8.0, pos.method_10264() - 5.0, pos.method_10260() - 8.0,
					pos.method_10263() + 8.0, pos.method_10264() + 5.0, pos.method_10260() + 8.0);
			if (!method_51469().method_18023(class_5575.method_31795(class_1588.class), around, class_1297::method_5805).isEmpty()) {
				return class_1658.NOT_SAFE;
			}
		}
		return super.trySleep(pos);
	}

	// --- ticking and death ---

	// Vanilla ticks the player from its connection; here the world's tick does it. A velocity the server set
	// (velocityModified) is applied the way the client would apply it.
	@Override
	public void method_5773() {
		super.method_5773();
		if (field_6037) {
			field_6037 = false;
			moveWithCollisions(method_18798());
		}
		if (method_6032() != syncedHealth) {
			syncedHealth = method_6032();
			field_13987.method_14364(new class_2749(syncedHealth, 20, 5.0F));
		}
	}

	// onDeath: the death message goes to every player as chat
	@Override
	public void method_6078(class_1282 source) {
		if (method_31481() || field_6272) {
			return;
		}
		// The death message goes out regardless of game rules here; vanilla sends it only while
		// showDeathMessages is on.
		class_2561 message = source.method_5506(this);
		if (field_13995 != null && field_13995.method_3760() != null) {
			for (class_3222 player : field_13995.method_3760().method_14571()) {
				player.method_7353(message, false);
			}
		}
		super.method_6078(source);
	}

	@Override
	public void method_7346() {
		field_7512.method_7595(this);
		super.method_7346();
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		nbt.method_10569("playerGameType", field_13974.method_14257().method_8379());
		if (field_13974.method_30119() != null) {
			nbt.method_10569("previousPlayerGameType", field_13974.method_30119().method_8379());
		}
		nbt.method_10582("Dimension", method_37908().method_27983().method_29177().toString());
	}
}
