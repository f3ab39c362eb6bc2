package com.example.returnbydeath;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2770;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_4081;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

/**
 * All state lives in static fields, so the instance only wires events in onInitialize and every
 * other entry point is a static method.
 */
public class ReturnByDeathMod implements ModInitializer {
	public static final String MOD_ID = "return-by-death";
	/**
	 * Identifiers for the sound and the custom packet channels; every sender below checks canSend
	 * on its channel first, so a client without a receiver for a channel gets nothing.
	 */
	public static final class_2960 RELOAD_SOUND_ID = new class_2960(MOD_ID, "reload");
	public static final class_2960 ROLLBACK_FLASH_PACKET_ID = new class_2960(MOD_ID, "rollback_flash");
	public static final class_2960 FREEZE_INPUT_PACKET_ID = new class_2960(MOD_ID, "freeze_input");
	public static final class_2960 DEATH_VISUAL_RESET_PACKET_ID = new class_2960(MOD_ID, "death_visual_reset");
	public static final class_2960 STRESS_SYNC_PACKET_ID = new class_2960(MOD_ID, "stress_sync");
	public static final class_2960 SANITY_SYNC_PACKET_ID = new class_2960(MOD_ID, "sanity_sync");
	public static final class_2960 SOCIAL_CHOICE_PACKET_ID = new class_2960(MOD_ID, "social_choice");
	public static final class_2960 MANUAL_MOVEMENT_INPUT_PACKET_ID = new class_2960(MOD_ID, "manual_movement_input");
	public static final class_2960 WITCH_FRAGRANCE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance");
	public static final class_2960 WITCH_FRAGRANCE_LURE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_lure");
	public static final class_2960 WITCH_FRAGRANCE_POWER_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_power");
	public static final class_2960 WITCH_FRAGRANCE_RESISTANCE_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_resistance");
	public static final class_2960 WITCH_FRAGRANCE_SPEED_EFFECT_ID = new class_2960(MOD_ID, "witch_fragrance_speed");
	public static final class_2960 MENTAL_BREAKDOWN_EFFECT_ID = new class_2960(MOD_ID, "mental_breakdown");
	/**
	 * Damage-type keys resolved through the world's registry when a hit is built; ALLOW_DEATH also
	 * checks the breakdown key to detect a breakdown kill.
	 */
	private static final class_5321<class_8110> MENTAL_BREAKDOWN_DAMAGE_TYPE =
			class_5321.method_29179(class_7924.field_42534, new class_2960(MOD_ID, "mental_breakdown"));
	private static final class_5321<class_8110> ENCOURAGEMENT_RELEASE_DAMAGE_TYPE =
			class_5321.method_29179(class_7924.field_42534, new class_2960(MOD_ID, "encouragement_release"));
	public static final class_3414 RELOAD_SOUND_EVENT = class_3414.method_47908(RELOAD_SOUND_ID);
	/**
	 * Created at class load and registered under the matching *_ID in onInitialize; identity
	 * comparisons such as method_5579() != MENTAL_BREAKDOWN_EFFECT depend on these being the
	 * registered instances.
	 */
	public static final class_1291 WITCH_FRAGRANCE_EFFECT = new WitchFragranceStatusEffect();
	public static final class_1291 WITCH_FRAGRANCE_LURE_EFFECT = new WitchFragranceLureStatusEffect();
	public static final class_1291 WITCH_FRAGRANCE_POWER_EFFECT = WitchFragranceAttributeStatusEffect.attackDamage();
	public static final class_1291 WITCH_FRAGRANCE_RESISTANCE_EFFECT = new WitchFragranceResistanceStatusEffect();
	public static final class_1291 WITCH_FRAGRANCE_SPEED_EFFECT = WitchFragranceAttributeStatusEffect.movementSpeed();
	public static final class_1291 MENTAL_BREAKDOWN_EFFECT = new MentalBreakdownStatusEffect();
	/**
	 * Squared distances avoid square roots: 9.0 here means a 3-block reach between caster and
	 * target.
	 */
	private static final double SOCIAL_INTERACTION_RANGE_SQUARED = 9.0D;
	/**
	 * A second identical interaction within 150 ms of the last recorded one counts as a repeat,
	 * see isDuplicateSocialInteraction.
	 */
	private static final long SOCIAL_INTERACTION_DEBOUNCE_MILLIS = 150L;
	private static final int LANGUAGE_PRESSURE_MAX_CASTS = 5;
	private static final long LANGUAGE_PRESSURE_WINDOW_MILLIS = 10L * 60L * 1000L;
	/**
	 * Each pending pressure stack adds 50% to the next death-rollback stress increase; for
	 * example, 2 stacks turn a base of 10 into 10 * (1 + 0.5 * 2) = 20.
	 */
	private static final double LANGUAGE_PRESSURE_BONUS_PER_STACK = 0.5D;
	/**
	 * Stress must rise from below 100 to 100 or more to start a breakdown, and the start costs 30
	 * sanity.
	 */
	private static final double MENTAL_BREAKDOWN_STRESS_THRESHOLD = 100.0D;
	private static final double MENTAL_BREAKDOWN_SANITY_LOSS = 30.0D;
	private static final double MENTAL_BREAKDOWN_TARGET_RANGE = 24.0D;
	/**
	 * 24 * 24 = 576, the starting bound of the nearest-target search.
	 */
	private static final double MENTAL_BREAKDOWN_TARGET_RANGE_SQUARED =
			MENTAL_BREAKDOWN_TARGET_RANGE * MENTAL_BREAKDOWN_TARGET_RANGE;
	private static final double MENTAL_BREAKDOWN_ATTACK_RANGE_SQUARED = 9.0D;
	/**
	 * Both tick counts here are compared against server.method_3780() values.
	 */
	private static final int MENTAL_BREAKDOWN_ATTACK_COOLDOWN_TICKS = 20;
	private static final int MENTAL_BREAKDOWN_MANUAL_INPUT_TIMEOUT_TICKS = 10;
	/**
	 * Horizontal speed written straight into velocity on each tick of automatic steering.
	 */
	private static final double MENTAL_BREAKDOWN_MOVE_SPEED = 0.18D;
	private static final double MENTAL_BREAKDOWN_BASE_DAMAGE = 5.0D;
	/**
	 * Per-tick sanity cost while a broken-down player moves horizontally between about 0.003
	 * blocks (the square root of 0.00001) and 2 blocks; larger jumps cost nothing.
	 */
	private static final double MENTAL_BREAKDOWN_MOVEMENT_SANITY_LOSS = 0.1D;
	private static final double MENTAL_BREAKDOWN_MOVEMENT_MIN_DISTANCE_SQUARED = 0.00001D;
	private static final double MENTAL_BREAKDOWN_MOVEMENT_MAX_DISTANCE_SQUARED = 2.0D * 2.0D;
	/**
	 * Encouragement gives up to 10 sanity and removes the same amount of stress, reduced by 0.3 of
	 * the base for each recent use within a 10-minute window, see EncourageDiminishing.
	 */
	private static final double ENCOURAGE_BASE_AMOUNT = 10.0D;
	private static final double ENCOURAGE_DIMINISHING_STEP = 0.3D;
	private static final long ENCOURAGE_DIMINISHING_WINDOW_MILLIS = 10L * 60L * 1000L;
	/**
	 * Stress value written directly on a released target when its pending reset is applied.
	 */
	private static final double ENCOURAGEMENT_RELEASE_TARGET_STRESS = 1.0D;
	/**
	 * Per-thread flags that read true only while the matching clear or spawn-pass method runs on
	 * that thread; each setter restores the previous value, so a nested call does not reset an
	 * outer one.
	 */
	private static final ThreadLocal<Boolean> WITCH_FRAGRANCE_CLEAR_ALLOWED = ThreadLocal.withInitial(() -> false);
	private static final ThreadLocal<Boolean> MENTAL_BREAKDOWN_CLEAR_ALLOWED = ThreadLocal.withInitial(() -> false);
	private static final ThreadLocal<Boolean> WITCH_FRAGRANCE_EXTRA_SPAWN_PASS = ThreadLocal.withInitial(() -> false);
	/**
	 * Single shared manager that receives join, sleep, bed, death, lifecycle and tick events and
	 * backs three of the commands.
	 */
	private static final WorldSnapshotManager SNAPSHOT_MANAGER = new WorldSnapshotManager();
	/**
	 * Runtime state is keyed by player UUID in concurrent maps, because the packet receivers'
	 * lambdas can run off the server thread, and the manual-movement receiver removes entries
	 * directly from there.
	 */
	private static final Map<UUID, SocialInteractionChoice> SELECTED_SOCIAL_CHOICES = new ConcurrentHashMap<>();
	/**
	 * Language pressure stacks per target; each successful pressure cast adds one, and
	 * consumeDeathRollbackStressIncrease consumes all of them at once.
	 */
	private static final Map<UUID, Integer> PENDING_LANGUAGE_PRESSURE_STACKS = new ConcurrentHashMap<>();
	private static final Map<UUID, EncourageDiminishing> ENCOURAGE_DIMINISHING = new ConcurrentHashMap<>();
	/**
	 * One entry per caster, holding only the most recent non-repeat interaction.
	 */
	private static final Map<UUID, LastSocialInteraction> LAST_SOCIAL_INTERACTIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, ManualMovementInputState> MANUAL_MOVEMENT_INPUTS = new ConcurrentHashMap<>();
	/**
	 * Server tick at which each broken-down player may hit next; a missing entry reads as 0, so
	 * the first hit is never delayed.
	 */
	private static final Map<UUID, Integer> MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS = new ConcurrentHashMap<>();
	/**
	 * Dimension and position of each broken-down player on the previous tick, used to measure how
	 * far they moved.
	 */
	private static final Map<UUID, MentalBreakdownMovementSnapshot> MENTAL_BREAKDOWN_LAST_POSITIONS = new ConcurrentHashMap<>();
	/**
	 * Effects moved by a breakdown kill, kept so that the loss on the attacker and the gain on the
	 * victim can be applied again through applyPendingTransferredNegativeEffects.
	 */
	private static final Map<UUID, List<class_1293>> PENDING_NEGATIVE_STATUS_TRANSFER_GAINS =
			new ConcurrentHashMap<>();
	private static final Map<UUID, List<class_1291>> PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES =
			new ConcurrentHashMap<>();
	/**
	 * Players whose negative effects must all be cleared, and targets whose stress must be reset,
	 * the next time the matching apply method runs for them.
	 */
	private static final Set<UUID> PENDING_ALL_NEGATIVE_STATUS_CLEARS = ConcurrentHashMap.newKeySet();
	private static final Set<UUID> PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS = ConcurrentHashMap.newKeySet();

	public static WorldSnapshotManager getSnapshotManager() {
		return SNAPSHOT_MANAGER;
	}

	/**
	 * Requires a non-null server where method_3816() is true or more than one player is online;
	 * for example, with method_3816() false and one player online, every stress or sanity change,
	 * sync and command below does nothing.
	 */
	public static boolean isStressSystemEnabled(MinecraftServer server) {
		return server != null && (server.method_3816() || server.method_3760().method_14571().size() > 1);
	}

	public static class_1293 copyWithHiddenMentalBreakdownIcon(class_1293 effect) {
		// Any other effect goes to the class_1293 constructor that takes an existing instance;
		// only Mental Breakdown is rebuilt field by field.
		if (effect.method_5579() != MENTAL_BREAKDOWN_EFFECT) {
			return new class_1293(effect);
		}

		// Mental Breakdown is an internal state. Keep the instance copy/transfer path intact, but never expose the vanilla HUD icon.
		return new class_1293(
				MENTAL_BREAKDOWN_EFFECT,
				effect.method_5584(),
				effect.method_5578(),
				effect.method_5591(),
				effect.method_5581(),
				false
		);
	}

	public enum SocialInteractionChoice {
		PRESSURE,
		ENCOURAGE;

		/**
		 * Maps a client-sent ordinal to a choice: 0 is PRESSURE, 1 is ENCOURAGE, and anything
		 * else, such as -1 or 2, gives null, which the receiver treats as clearing the selection;
		 * reordering the constants changes what client ids mean.
		 */
		public static SocialInteractionChoice byId(int id) {
			SocialInteractionChoice[] values = values();
			return id >= 0 && id < values.length ? values[id] : null;
		}
	}

	public static void playReloadSound(class_3222 player) {
		// Stop any still-playing instance before playing the sound again.
		player.field_13987.method_14364(new class_2770(RELOAD_SOUND_ID, class_3419.field_15250));
		player.method_17356(RELOAD_SOUND_EVENT, class_3419.field_15250, 1.0F, 1.0F);
	}

	/**
	 * Sends an empty payload, so the channel id alone is the signal.
	 */
	public static void playRollbackFlash(class_3222 player) {
		if (!ServerPlayNetworking.canSend(player, ROLLBACK_FLASH_PACKET_ID)) {
			return;
		}

		ServerPlayNetworking.send(player, ROLLBACK_FLASH_PACKET_ID, PacketByteBufs.empty());
	}

	/**
	 * Zero or negative tick counts send nothing; otherwise the tick count is the packet's only
	 * payload.
	 */
	public static void freezeInput(class_3222 player, int ticks) {
		if (ticks <= 0 || !ServerPlayNetworking.canSend(player, FREEZE_INPUT_PACKET_ID)) {
			return;
		}

		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(ticks);
		ServerPlayNetworking.send(player, FREEZE_INPUT_PACKET_ID, buffer);
	}

	public static void resetDeathVisual(class_3222 player) {
		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}

		// Every client in the same world, the player included, gets the reset.
		for (class_3222 receiver : server.method_3760().method_14571()) {
			// Receivers are matched by comparing method_51469() instances, so players in other
			// worlds are skipped.
			if (receiver.method_51469() != player.method_51469()) {
				continue;
			}

			if (!ServerPlayNetworking.canSend(receiver, DEATH_VISUAL_RESET_PACKET_ID)) {
				continue;
			}

			class_2540 buffer = PacketByteBufs.create();
			// The payload is the reset player's method_5628() value, so each receiver is told
			// which player to reset rather than itself.
			buffer.method_10804(player.method_5628());
			ServerPlayNetworking.send(receiver, DEATH_VISUAL_RESET_PACKET_ID, buffer);
		}
	}

	/**
	 * Pushes the current sanity as a single double and skips the packet while the system is off;
	 * syncStress below follows the same pattern for stress.
	 */
	public static void syncSanity(class_3222 player) {
		if (!isStressSystemEnabled(player.method_5682())) {
			return;
		}

		if (!ServerPlayNetworking.canSend(player, SANITY_SYNC_PACKET_ID)) {
			return;
		}

		class_2540 buffer = PacketByteBufs.create();
		buffer.writeDouble(((PlayerStressData) player).returnByDeath$getSanity());
		ServerPlayNetworking.send(player, SANITY_SYNC_PACKET_ID, buffer);
	}

	public static void syncStress(class_3222 player) {
		if (!isStressSystemEnabled(player.method_5682())) {
			return;
		}

		if (!ServerPlayNetworking.canSend(player, STRESS_SYNC_PACKET_ID)) {
			return;
		}

		class_2540 buffer = PacketByteBufs.create();
		buffer.writeDouble(((PlayerStressData) player).returnByDeath$getStress());
		ServerPlayNetworking.send(player, STRESS_SYNC_PACKET_ID, buffer);
	}

	/**
	 * Reads the old stress before writing so that updateMentalBreakdown can detect an upward
	 * crossing of 100, and syncs last so that the client gets the final value; for example, stress
	 * 95 with delta +10 reads back as 105, and since 95 < 100 <= 105, a breakdown starts.
	 */
	public static void changeStress(class_3222 player, double delta) {
		if (!isStressSystemEnabled(player.method_5682())) {
			return;
		}

		PlayerStressData data = (PlayerStressData) player;
		double previousStress = data.returnByDeath$getStress();
		data.returnByDeath$setStress(previousStress + delta);
		updateMentalBreakdown(player, previousStress);
		syncStress(player);
	}

	/**
	 * Adds delta with no bounds applied here and pushes the result to the client; breakdown damage
	 * reads sanity later.
	 */
	public static void changeSanity(class_3222 player, double delta) {
		if (!isStressSystemEnabled(player.method_5682())) {
			return;
		}

		PlayerStressData data = (PlayerStressData) player;
		data.returnByDeath$setSanity(data.returnByDeath$getSanity() + delta);
		syncSanity(player);
	}

	/**
	 * Passes the current stress as the previous value, so the threshold test in the private
	 * overload always returns early: this overload never starts a breakdown, it only hides the
	 * icon of an existing one or clears it when the system is off.
	 */
	public static void updateMentalBreakdown(class_3222 player) {
		updateMentalBreakdown(player, ((PlayerStressData) player).returnByDeath$getStress());
	}

	/**
	 * When the system is off, the effect and its runtime entries are cleared instead of evaluated.
	 */
	private static void updateMentalBreakdown(class_3222 player, double previousStress) {
		if (!isStressSystemEnabled(player.method_5682())) {
			clearMentalBreakdown(player);
			clearMentalBreakdownRuntimeState(player);
			return;
		}

		// Keeps existing save data and restart/load state from showing the reserved icon.
		hideMentalBreakdownStatusIcon(player);

		// Only crossing the threshold upward triggers a breakdown.
		PlayerStressData data = (PlayerStressData) player;
		if (previousStress >= MENTAL_BREAKDOWN_STRESS_THRESHOLD || data.returnByDeath$getStress() < MENTAL_BREAKDOWN_STRESS_THRESHOLD) {
			return;
		}

		// Sanity drops before the effect is added; for example, stress going from 99 to 100 takes
		// sanity from 80 to 50.
		changeSanity(player, -MENTAL_BREAKDOWN_SANITY_LOSS);
		player.method_6092(new class_1293(
				MENTAL_BREAKDOWN_EFFECT,
				-1,
				0,
				false,
				false,
				false
		));
	}

	private static void hideMentalBreakdownStatusIcon(class_3222 player) {
		class_1293 effect = player.method_6112(MENTAL_BREAKDOWN_EFFECT);
		if (effect == null) {
			return;
		}

		// Re-add a copy so the active effect picks up the hidden icon flag.
		player.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
	}

	/**
	 * Returns the base unchanged when no stacks are pending; otherwise scales it by 1 + 0.5 per
	 * stack and removes the stacks, so they affect only one rollback; for example, 4 stacks on a
	 * base of 8 give 8 * 3 = 24.
	 */
	public static double consumeDeathRollbackStressIncrease(class_3222 player, double baseIncrease) {
		int stacks = PENDING_LANGUAGE_PRESSURE_STACKS.getOrDefault(player.method_5667(), 0);
		if (stacks <= 0) {
			return baseIncrease;
		}

		PENDING_LANGUAGE_PRESSURE_STACKS.remove(player.method_5667());
		return baseIncrease * (1.0D + LANGUAGE_PRESSURE_BONUS_PER_STACK * stacks);
	}

	/**
	 * Returns false and changes nothing unless applyEncouragementRelease queued a reset; the
	 * remove both tests and consumes the flag, so each queued reset happens once.
	 */
	public static boolean applyPendingEncouragementReleaseStressReset(class_3222 player) {
		if (!PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.remove(player.method_5667())) {
			return false;
		}

		// Drop stale language pressure stacks and any breakdown left over from before the rollback.
		PENDING_LANGUAGE_PRESSURE_STACKS.remove(player.method_5667());
		((PlayerStressData) player).returnByDeath$setStress(ENCOURAGEMENT_RELEASE_TARGET_STRESS);
		clearMentalBreakdown(player);
		clearMentalBreakdownRuntimeState(player);
		syncStress(player);
		return true;
	}

	public static boolean canClearWitchFragrance() {
		return Boolean.TRUE.equals(WITCH_FRAGRANCE_CLEAR_ALLOWED.get());
	}

	public static boolean canClearMentalBreakdown() {
		return Boolean.TRUE.equals(MENTAL_BREAKDOWN_CLEAR_ALLOWED.get());
	}

	public static boolean isWitchFragranceExtraSpawnPass() {
		return Boolean.TRUE.equals(WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.get());
	}

	/**
	 * isWitchFragranceExtraSpawnPass reads true while action runs, and the previous value comes
	 * back even if action throws.
	 */
	public static void runWitchFragranceExtraSpawnPass(Runnable action) {
		boolean previous = isWitchFragranceExtraSpawnPass();
		WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.set(true);
		try {
			action.run();
		} finally {
			WITCH_FRAGRANCE_EXTRA_SPAWN_PASS.set(previous);
		}
	}

	/**
	 * Returns the result of method_6016; canClearWitchFragrance() is true on this thread only for
	 * the duration of that call.
	 */
	public static boolean clearWitchFragrance(class_3222 player) {
		boolean previous = canClearWitchFragrance();
		WITCH_FRAGRANCE_CLEAR_ALLOWED.set(true);
		try {
			return player.method_6016(WITCH_FRAGRANCE_EFFECT);
		} finally {
			WITCH_FRAGRANCE_CLEAR_ALLOWED.set(previous);
		}
	}

	/**
	 * Every removal of the breakdown effect in this class goes through this guarded call,
	 * including the one in removeNegativeStatusEffect.
	 */
	public static boolean clearMentalBreakdown(class_3222 player) {
		boolean previous = canClearMentalBreakdown();
		MENTAL_BREAKDOWN_CLEAR_ALLOWED.set(true);
		try {
			return player.method_6016(MENTAL_BREAKDOWN_EFFECT);
		} finally {
			MENTAL_BREAKDOWN_CLEAR_ALLOWED.set(previous);
		}
	}

	/**
	 * Consumes all three pending entries for the player in a fixed order. Queued losses are
	 * removed first. Then either a full clear runs, which also discards queued gains, or the
	 * queued gains are added back. Witch Fragrance is never re-added, and a second call finds
	 * nothing left.
	 */
	public static void applyPendingTransferredNegativeEffects(class_3222 player) {
		UUID playerUuid = player.method_5667();
		boolean clearAllNegative = PENDING_ALL_NEGATIVE_STATUS_CLEARS.remove(playerUuid);
		List<class_1291> losses = PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.remove(playerUuid);
		if (losses != null) {
			for (class_1291 effect : losses) {
				removeNegativeStatusEffect(player, effect);
			}
		}

		if (clearAllNegative) {
			clearAllNegativeStatusEffects(player);
			PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
			return;
		}

		List<class_1293> gains = PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
		if (gains != null) {
			for (class_1293 effect : gains) {
				if (effect.method_5579() != WITCH_FRAGRANCE_EFFECT) {
					// Each stored effect goes through copyWithHiddenMentalBreakdownIcon again, so
					// a transferred breakdown keeps its icon hidden.
					player.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
				}
			}
		}
	}

	private static void scheduleAllNegativeStatusClear(class_3222 player) {
		// Marks the player for a full negative-effect clear once the pending effects are applied.
		UUID playerUuid = player.method_5667();
		PENDING_ALL_NEGATIVE_STATUS_CLEARS.add(playerUuid);
		// Queued gains are dropped here, but queued losses stay and are still removed before the
		// full clear.
		PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.remove(playerUuid);
	}

	/**
	 * Types are collected first and removed afterwards, so the effect collection is not changed
	 * while it is being iterated.
	 */
	private static void clearAllNegativeStatusEffects(class_3222 player) {
		for (class_1291 effect : collectNegativeStatusEffects(player)) {
			removeNegativeStatusEffect(player, effect);
		}
	}

	/**
	 * Keeps effects whose method_18792() category equals class_4081.field_18272, which this class
	 * treats as negative, and leaves out Witch Fragrance.
	 */
	private static List<class_1291> collectNegativeStatusEffects(class_3222 player) {
		List<class_1291> effects = new ArrayList<>();
		for (class_1293 effect : player.method_6026()) {
			class_1291 type = effect.method_5579();
			if (type != WITCH_FRAGRANCE_EFFECT
					&& type.method_18792() == class_4081.field_18272) {
				effects.add(type);
			}
		}

		return effects;
	}

	/**
	 * Refuses Witch Fragrance and any other category even when asked, and routes Mental Breakdown
	 * through clearMentalBreakdown so that its clear flag is set during removal.
	 */
	private static void removeNegativeStatusEffect(class_3222 player, class_1291 effect) {
		if (effect == WITCH_FRAGRANCE_EFFECT
				|| effect.method_18792() != class_4081.field_18272) {
			return;
		}

		if (effect == MENTAL_BREAKDOWN_EFFECT) {
			clearMentalBreakdown(player);
			return;
		}

		player.method_6016(effect);
	}

	@Override
	public void onInitialize() {
		class_2378.method_10230(class_7923.field_41172, RELOAD_SOUND_ID, RELOAD_SOUND_EVENT);
		class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_EFFECT_ID, WITCH_FRAGRANCE_EFFECT);
		class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_LURE_EFFECT_ID, WITCH_FRAGRANCE_LURE_EFFECT);
		class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_POWER_EFFECT_ID, WITCH_FRAGRANCE_POWER_EFFECT);
		class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_RESISTANCE_EFFECT_ID, WITCH_FRAGRANCE_RESISTANCE_EFFECT);
		class_2378.method_10230(class_7923.field_41174, WITCH_FRAGRANCE_SPEED_EFFECT_ID, WITCH_FRAGRANCE_SPEED_EFFECT);
		class_2378.method_10230(class_7923.field_41174, MENTAL_BREAKDOWN_EFFECT_ID, MENTAL_BREAKDOWN_EFFECT);
		ServerPlayNetworking.registerGlobalReceiver(
				SOCIAL_CHOICE_PACKET_ID,
				(server, player, handler, buf, responseSender) -> {
					// The id is read on the receiving thread, but the map update is deferred to
					// the server thread through server.execute.
					SocialInteractionChoice choice = SocialInteractionChoice.byId(buf.method_10816());
					if (choice == null || !isStressSystemEnabled(server)) {
						// An invalid choice or a disabled stress system drops any stored selection, after any put queued before it.
						server.execute(() -> SELECTED_SOCIAL_CHOICES.remove(player.method_5667()));
						return;
					}

					server.execute(() -> SELECTED_SOCIAL_CHOICES.put(player.method_5667(), choice));
				}
		);
		ServerPlayNetworking.registerGlobalReceiver(
				MANUAL_MOVEMENT_INPUT_PACKET_ID,
				(server, player, handler, buf, responseSender) -> {
					// The flag is read at once; when the system is off the entry is removed
					// immediately, otherwise the state is stored on the server thread and stamped
					// with that moment's tick, which hasManualMovementInput compares against.
					boolean active = buf.readBoolean();
					if (!isStressSystemEnabled(server)) {
						MANUAL_MOVEMENT_INPUTS.remove(player.method_5667());
						return;
					}

					server.execute(() -> MANUAL_MOVEMENT_INPUTS.put(
							player.method_5667(),
							new ManualMovementInputState(active, server.method_3780())
					));
				}
		);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// Skips joins whose handler has no player attached.
			if (handler.field_14140 == null) {
				return;
			}

			// The snapshot manager sees the join first; with the system on, the breakdown overload
			// only refreshes the icon and both values are sent, and with it off any saved
			// breakdown is removed.
			SNAPSHOT_MANAGER.onPlayerJoin(handler.field_14140);
			if (isStressSystemEnabled(server)) {
				updateMentalBreakdown(handler.field_14140);
				syncStress(handler.field_14140);
				syncSanity(handler.field_14140);
			} else {
				clearMentalBreakdown(handler.field_14140);
				clearMentalBreakdownRuntimeState(handler.field_14140);
			}
		});
		// Always allows the time reset; it only notifies the snapshot manager for server-side
		// players.
		EntitySleepEvents.ALLOW_RESETTING_TIME.register(player -> {
			if (player instanceof class_3222 serverPlayer) {
				SNAPSHOT_MANAGER.onSleepTimeResetAllowed(serverPlayer);
			}
			return true;
		});
		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			// Only hand class_1268.field_5808 and players failing the method_7325 check count; a
			// block in tag class_3481.field_16443 notifies the snapshot manager, and the callback
			// returns field_5811 in every case, the same result the entity callback gives when it
			// does not act.
			if (hand == class_1268.field_5808 && player instanceof class_3222 serverPlayer) {
				if (!serverPlayer.method_7325()) {
					boolean isBedBlock = world.method_8320(hitResult.method_17777()).method_26164(class_3481.field_16443);
					if (isBedBlock) {
						SNAPSHOT_MANAGER.onBedBlockUsed(serverPlayer);
					}
				}
			}
			return class_1269.field_5811;
		});
		UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			// Client-side worlds (method_8608) and the other hand fall through.
			if (world.method_8608() || hand != class_1268.field_5808) {
				return class_1269.field_5811;
			}

			if (!(player instanceof class_3222 caster) || !(entity instanceof class_3222 target)) {
				return class_1269.field_5811;
			}

			// The caster must be a different player, fail the method_7325 check, have
			// method_6047() reporting method_7960(), and have a choice selected over the network.
			if (!isStressSystemEnabled(caster.method_5682()) || caster == target || caster.method_7325() || !caster.method_6047().method_7960()) {
				return class_1269.field_5811;
			}

			SocialInteractionChoice choice = SELECTED_SOCIAL_CHOICES.get(caster.method_5667());
			if (choice == null) {
				return class_1269.field_5811;
			}

			// A squared distance over 9, which is beyond 3 blocks, falls through without using the
			// choice.
			if (caster.method_5858(target) > SOCIAL_INTERACTION_RANGE_SQUARED) {
				return class_1269.field_5811;
			}

			// A repeat returns field_5812 without applying again; for example, clicks at 0, 100
			// and 200 ms on one target with one choice apply at 0, skip at 100 and apply at 200,
			// because only non-repeats refresh the record. A failed apply returns field_5814.
			if (isDuplicateSocialInteraction(caster, target, choice)) {
				return class_1269.field_5812;
			}

			return applySocialInteraction(caster, target, choice) ? class_1269.field_5812 : class_1269.field_5814;
		});
		// Effects move only when a player dies to the breakdown damage type with a player as
		// method_5529(); the transfer runs before the snapshot manager decides whether the death
		// goes ahead, and non-player entities are always allowed to die.
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, damageAmount) -> {
			if (entity instanceof class_3222 player) {
				if (source.method_49708(MENTAL_BREAKDOWN_DAMAGE_TYPE) && source.method_5529() instanceof class_3222 attacker) {
					transferNegativeEffectsOnMentalBreakdownKill(attacker, player);
				}
				return SNAPSHOT_MANAGER.onAllowDeath(player);
			}
			return true;
		});
		ServerLifecycleEvents.SERVER_STARTING.register(SNAPSHOT_MANAGER::onServerStarted);
		ServerLifecycleEvents.SERVER_STOPPING.register(SNAPSHOT_MANAGER::onServerStopping);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Runtime social state must not carry over into the next server session.
			SNAPSHOT_MANAGER.onServerStopped(server);
			clearSocialInteractionState();
		});
		// The snapshot manager ticks first. Breakdowns then advance while the system is on;
		// otherwise all social state is wiped and breakdowns cleared on every tick that it stays
		// off.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			SNAPSHOT_MANAGER.onEndServerTick(server);
			if (isStressSystemEnabled(server)) {
				tickMentalBreakdowns(server);
			} else {
				clearDisabledStressSystem(server);
			}
		});
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// save_load and load_save have no permission requirement; every command after them
			// requires method_9259(2).
			dispatcher.register(class_2170.method_9247("save_load")
					.executes(context -> SNAPSHOT_MANAGER.saveLatestSnapshotCommand(context.getSource())));
			dispatcher.register(class_2170.method_9247("load_save")
					.executes(context -> SNAPSHOT_MANAGER.loadSnapshotCommand(context.getSource())));
			dispatcher.register(class_2170.method_9247("clear_majo").requires(source -> source.method_9259(2))
					.executes(context -> SNAPSHOT_MANAGER.clearMajoCommand(context.getSource().method_9207())));
			// Amounts are at least 0 and each command picks the sign: dmg_reason and del_stress
			// subtract, heal_reason and add_stress add.
			dispatcher.register(class_2170.method_9247("dmg_reason").requires(source -> source.method_9259(2))
					.then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> changeSanityCommand(
									context.getSource().method_9207(),
									-DoubleArgumentType.getDouble(context, "amount")
							))));
			dispatcher.register(class_2170.method_9247("heal_reason").requires(source -> source.method_9259(2))
					.then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> changeSanityCommand(
									context.getSource().method_9207(),
									DoubleArgumentType.getDouble(context, "amount")
							))));
			dispatcher.register(class_2170.method_9247("add_stress").requires(source -> source.method_9259(2))
					.then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> changeStressCommand(
									context.getSource().method_9207(),
									DoubleArgumentType.getDouble(context, "amount")
							))));
			dispatcher.register(class_2170.method_9247("del_stress").requires(source -> source.method_9259(2))
					.then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> changeStressCommand(
									context.getSource().method_9207(),
									-DoubleArgumentType.getDouble(context, "amount")
							))));
		});
	}

	/**
	 * Returns whether the choice took effect; false makes the entity callback return field_5814.
	 */
	private static boolean applySocialInteraction(class_3222 caster, class_3222 target, SocialInteractionChoice choice) {
		return switch (choice) {
			case PRESSURE -> applyLanguagePressure(caster, target);
			case ENCOURAGE -> applyEncourage(caster, target);
		};
	}

	private static boolean isDuplicateSocialInteraction(
			class_3222 caster,
			class_3222 target,
			SocialInteractionChoice choice
	) {
		// Uses wall-clock milliseconds rather than ticks, so the 150 ms window does not depend on
		// the tick rate.
		long now = System.currentTimeMillis();
		UUID casterUuid = caster.method_5667();
		LastSocialInteraction previous = LAST_SOCIAL_INTERACTIONS.get(casterUuid);
		if (previous != null
				&& previous.targetUuid.equals(target.method_5667())
				&& previous.choice == choice
				&& now - previous.timeMillis < SOCIAL_INTERACTION_DEBOUNCE_MILLIS) {
			return true;
		}

		// A different target or choice, or an expired window, replaces the caster's record even if
		// the apply that follows fails.
		LAST_SOCIAL_INTERACTIONS.put(casterUuid, new LastSocialInteraction(target.method_5667(), choice, now));
		return false;
	}

	/**
	 * The caster's own record method applies the limit from the current time, the window and the
	 * cast maximum; on refusal, only the limit message is sent and no stack is queued.
	 */
	private static boolean applyLanguagePressure(class_3222 caster, class_3222 target) {
		if (!((PlayerStressData) caster).returnByDeath$tryRecordLanguagePressureCast(
				System.currentTimeMillis(),
				LANGUAGE_PRESSURE_WINDOW_MILLIS,
				LANGUAGE_PRESSURE_MAX_CASTS
		)) {
			ServerMessages.sendActionBar(caster, ServerMessages.Key.LANGUAGE_PRESSURE_LIMIT);
			return false;
		}

		// Each cast adds one stack to the target, with no cap here; the stacks wait for the
		// target's next death rollback.
		PENDING_LANGUAGE_PRESSURE_STACKS.merge(target.method_5667(), 1, Integer::sum);

		spawnLanguagePressureParticles(target);
		ServerMessages.sendActionBar(caster, ServerMessages.Key.LANGUAGE_PRESSURE_CASTER);
		ServerMessages.sendActionBar(target, ServerMessages.Key.LANGUAGE_PRESSURE_TARGET);
		return true;
	}

	/**
	 * Diminishing is tracked per target, so several casters share one counter, and the discount is
	 * read before the use is recorded. Uses 1 to 5 within the window give 10, 7, 4, about 1, then
	 * 0; a 0 amount still sends the messages and returns true.
	 */
	private static boolean applyEncourage(class_3222 caster, class_3222 target) {
		if (target.method_6059(MENTAL_BREAKDOWN_EFFECT)) {
			return applyEncouragementRelease(caster, target);
		}

		long now = System.currentTimeMillis();
		EncourageDiminishing diminishing = ENCOURAGE_DIMINISHING.computeIfAbsent(target.method_5667(), uuid -> new EncourageDiminishing());
		double amount = ENCOURAGE_BASE_AMOUNT * (1.0D - diminishing.getDiscount(now));
		diminishing.recordUse(now);

		if (amount > 0.0D) {
			changeSanity(target, amount);
			// Sanity rises before stress falls, and lowering stress can never cross the threshold
			// upward, so encouragement never starts a breakdown.
			changeStress(target, -amount);
		}

		spawnEncourageParticles(target);
		String formattedAmount = ServerMessages.oneDecimal(amount);
		ServerMessages.sendActionBar(caster, ServerMessages.Key.ENCOURAGE_CASTER, formattedAmount);
		ServerMessages.sendActionBar(target, ServerMessages.Key.ENCOURAGE_TARGET, formattedAmount, formattedAmount);
		return true;
	}

	/**
	 * Returns false when the target fails method_5805. Both players are cleared now and also
	 * queued for a full clear later. The hit uses the release type rather than the breakdown type,
	 * so the ALLOW_DEATH handler transfers no effects from it.
	 */
	private static boolean applyEncouragementRelease(class_3222 caster, class_3222 target) {
		if (!target.method_5805()) {
			return false;
		}

		// Also mark both players so the clear is applied again after the death rollback.
		scheduleAllNegativeStatusClear(caster);
		scheduleAllNegativeStatusClear(target);

		// Clear all existing detrimental states, including transferred ones, and also remove the runtime state tied to the breakdown's movement/attack.
		clearAllNegativeStatusEffects(caster);
		clearAllNegativeStatusEffects(target);
		clearMentalBreakdownRuntimeState(caster);
		clearMentalBreakdownRuntimeState(target);
		// The target's stress is reset to 1 once its death rollback is applied.
		PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.add(target.method_5667());

		spawnEncourageParticles(target);
		ServerMessages.sendActionBar(caster, ServerMessages.Key.ENCOURAGEMENT_RELEASE_CASTER);
		ServerMessages.sendActionBar(target, ServerMessages.Key.ENCOURAGEMENT_RELEASE_TARGET);

		// Reset the invulnerability ticks so the lethal hit lands and runs the normal death flow.
		target.field_6008 = 0;
		// Float.MAX_VALUE is the amount, with the caster filling both entity slots of the damage
		// source.
		target.method_5643(createEncouragementReleaseDamageSource(caster), Float.MAX_VALUE);
		return true;
	}

	/**
	 * Drops only the attack cooldown and the last position; the effect itself is removed
	 * separately by clearMentalBreakdown.
	 */
	private static void clearMentalBreakdownRuntimeState(class_3222 player) {
		MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.remove(player.method_5667());
		MENTAL_BREAKDOWN_LAST_POSITIONS.remove(player.method_5667());
	}

	private static void spawnLanguagePressureParticles(class_3222 target) {
		target.method_51469().method_14199(
				class_2398.field_11249,
				target.method_23317(),
				target.method_23318() + target.method_17682() * 0.6D,
				target.method_23321(),
				28,
				0.35D,
				0.45D,
				0.35D,
				0.02D
		);
	}

	/**
	 * Places these particles 0.25 above the target's method_17682() height, where the pressure
	 * particles sit at 0.6 of it.
	 */
	private static void spawnEncourageParticles(class_3222 target) {
		target.method_51469().method_14199(
				class_2398.field_11201,
				target.method_23317(),
				target.method_23318() + target.method_17682() + 0.25D,
				target.method_23321(),
				8,
				0.45D,
				0.25D,
				0.45D,
				0.02D
		);
	}

	/**
	 * Clears every UUID-keyed map and set in this class; the ThreadLocal flags and the snapshot
	 * manager are left alone.
	 */
	private static void clearSocialInteractionState() {
		SELECTED_SOCIAL_CHOICES.clear();
		PENDING_LANGUAGE_PRESSURE_STACKS.clear();
		ENCOURAGE_DIMINISHING.clear();
		LAST_SOCIAL_INTERACTIONS.clear();
		MANUAL_MOVEMENT_INPUTS.clear();
		MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.clear();
		MENTAL_BREAKDOWN_LAST_POSITIONS.clear();
		PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.clear();
		PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.clear();
		PENDING_ALL_NEGATIVE_STATUS_CLEARS.clear();
		PENDING_ENCOURAGEMENT_RELEASE_STRESS_RESETS.clear();
	}

	private static void clearDisabledStressSystem(MinecraftServer server) {
		// While the system is off, drop all social state and clear breakdowns from online players.
		clearSocialInteractionState();
		for (class_3222 player : server.method_3760().method_14571()) {
			clearMentalBreakdown(player);
			clearMentalBreakdownRuntimeState(player);
		}
	}

	/**
	 * Runtime state is dropped for any online player who fails method_5805, matches method_7325 or
	 * lacks the breakdown. For the others, sanity drains first, even when no target is found, then
	 * the player is steered unless manual input is recent, and hits when within 3 blocks.
	 */
	private static void tickMentalBreakdowns(MinecraftServer server) {
		int serverTick = server.method_3780();
		for (class_3222 player : server.method_3760().method_14571()) {
			if (!player.method_5805() || player.method_7325() || !player.method_6059(MENTAL_BREAKDOWN_EFFECT)) {
				clearMentalBreakdownRuntimeState(player);
				continue;
			}

			drainMentalBreakdownMovementSanity(player);
			class_3222 target = findNearestMentalBreakdownTarget(player);
			if (target == null) {
				continue;
			}

			if (!hasManualMovementInput(player, serverTick)) {
				moveMentalBreakdownPlayerToward(player, target);
			}

			if (player.method_5858(target) <= MENTAL_BREAKDOWN_ATTACK_RANGE_SQUARED) {
				tryMentalBreakdownAttack(player, target, serverTick);
			}
		}
	}

	/**
	 * Stores the current position before comparing, so the next tick measures from here; the first
	 * tick of a breakdown and any tick after a dimension change only record. For example, 0.18
	 * blocks of travel gives 0.0324 squared and costs 0.1 sanity, while a 3-block jump gives 9 and
	 * costs nothing.
	 */
	private static void drainMentalBreakdownMovementSanity(class_3222 player) {
		UUID playerUuid = player.method_5667();
		MentalBreakdownMovementSnapshot previous = MENTAL_BREAKDOWN_LAST_POSITIONS.put(
				playerUuid,
				new MentalBreakdownMovementSnapshot(player.method_37908().method_27983(), player.method_19538())
		);

		if (previous == null || previous.dimension() != player.method_37908().method_27983()) {
			return;
		}

		class_243 currentPos = player.method_19538();
		double deltaX = currentPos.field_1352 - previous.position().field_1352;
		double deltaZ = currentPos.field_1350 - previous.position().field_1350;
		double horizontalDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
		if (horizontalDistanceSquared >= MENTAL_BREAKDOWN_MOVEMENT_MIN_DISTANCE_SQUARED
				&& horizontalDistanceSquared <= MENTAL_BREAKDOWN_MOVEMENT_MAX_DISTANCE_SQUARED) {
			changeSanity(player, -MENTAL_BREAKDOWN_MOVEMENT_SANITY_LOSS);
		}
	}

	/**
	 * Searches method_18456() of the player's world, skipping the player and candidates that fail
	 * method_5805 or match method_7325 or method_7337; the bound starts at 576, so only candidates
	 * within 24 blocks count, and with <= a later candidate at an equal distance wins.
	 */
	private static class_3222 findNearestMentalBreakdownTarget(class_3222 player) {
		class_3222 nearestTarget = null;
		double nearestDistance = MENTAL_BREAKDOWN_TARGET_RANGE_SQUARED;
		for (class_3222 candidate : player.method_51469().method_18456()) {
			if (candidate == player || !candidate.method_5805() || candidate.method_7325() || candidate.method_7337()) {
				continue;
			}

			double distance = player.method_5858(candidate);
			if (distance <= nearestDistance) {
				nearestDistance = distance;
				nearestTarget = candidate;
			}
		}

		return nearestTarget;
	}

	/**
	 * Manual input counts only while active and refreshed within 10 ticks; for example, input
	 * updated at tick 500 still counts at 510 but not at 511, when automatic steering resumes.
	 */
	private static boolean hasManualMovementInput(class_3222 player, int serverTick) {
		ManualMovementInputState state = MANUAL_MOVEMENT_INPUTS.get(player.method_5667());
		return state != null
				&& state.active()
				&& serverTick - state.updatedTick() <= MENTAL_BREAKDOWN_MANUAL_INPUT_TIMEOUT_TICKS;
	}

	/**
	 * Ignores the vertical offset and stops steering within 0.2 blocks (0.04 squared). For
	 * example, x 3 and z 4 give direction (0.6, 0, 0.8), which scales to (0.108, current y,
	 * 0.144), so vertical velocity is kept; field_6037 is set to true along with the new velocity.
	 */
	private static void moveMentalBreakdownPlayerToward(class_3222 player, class_3222 target) {
		class_243 delta = target.method_19538().method_1020(player.method_19538());
		class_243 horizontalDelta = new class_243(delta.field_1352, 0.0D, delta.field_1350);
		if (horizontalDelta.method_1027() < 0.04D) {
			return;
		}

		class_243 direction = horizontalDelta.method_1029();
		class_243 currentVelocity = player.method_18798();
		player.method_18800(
				direction.field_1352 * MENTAL_BREAKDOWN_MOVE_SPEED,
				currentVelocity.field_1351,
				direction.field_1350 * MENTAL_BREAKDOWN_MOVE_SPEED
		);
		player.field_6037 = true;
	}

	/**
	 * Hits at most once per 20 ticks: a hit at tick 1000 sets the next allowed tick to 1020. The
	 * cooldown is stored before the damage call, and field_6008 is zeroed first, as in the release
	 * path.
	 */
	private static void tryMentalBreakdownAttack(class_3222 attacker, class_3222 target, int serverTick) {
		int nextAttackTick = MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.getOrDefault(attacker.method_5667(), 0);
		if (serverTick < nextAttackTick) {
			return;
		}

		MENTAL_BREAKDOWN_NEXT_ATTACK_TICKS.put(attacker.method_5667(), serverTick + MENTAL_BREAKDOWN_ATTACK_COOLDOWN_TICKS);
		target.field_6008 = 0;
		target.method_5643(createMentalBreakdownDamageSource(attacker), calculateMentalBreakdownDamage(attacker));
	}

	/**
	 * Types are collected before any removal, so the attacker's effects are not changed while
	 * iterated; with no negative effect besides Witch Fragrance, nothing moves and nothing is
	 * recorded. A transferred Mental Breakdown leaves the attacker through clearMentalBreakdown
	 * and reaches the victim with its icon hidden.
	 */
	private static void transferNegativeEffectsOnMentalBreakdownKill(class_3222 attacker, class_3222 target) {
		List<class_1293> transferredEffects = new ArrayList<>();
		List<class_1291> removedEffects = new ArrayList<>();
		for (class_1293 effect : attacker.method_6026()) {
			class_1291 type = effect.method_5579();
			if (type != WITCH_FRAGRANCE_EFFECT
					&& type.method_18792() == class_4081.field_18272) {
				transferredEffects.add(copyWithHiddenMentalBreakdownIcon(effect));
				removedEffects.add(type);
			}
		}

		if (transferredEffects.isEmpty()) {
			return;
		}

		for (class_1291 type : removedEffects) {
			removeNegativeStatusEffect(attacker, type);
		}

		for (class_1293 effect : transferredEffects) {
			target.method_6092(copyWithHiddenMentalBreakdownIcon(effect));
		}

		// Record the transfer so both sides can be reapplied after a death rollback.
		appendPendingNegativeStatusTransferLosses(attacker.method_5667(), removedEffects);
		appendPendingNegativeStatusTransferGains(target.method_5667(), transferredEffects);
	}

	/**
	 * Builds a new list each time instead of adding to the stored one, and appends, so several
	 * kills before the next apply accumulate.
	 */
	private static void appendPendingNegativeStatusTransferLosses(UUID playerUuid, List<class_1291> effects) {
		PENDING_NEGATIVE_STATUS_TRANSFER_LOSSES.compute(playerUuid, (uuid, existing) -> {
			List<class_1291> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
			updated.addAll(effects);
			return updated;
		});
	}

	/**
	 * Each effect passes through copyWithHiddenMentalBreakdownIcon again, so the stored instances
	 * are new objects, separate from the ones just given to the victim.
	 */
	private static void appendPendingNegativeStatusTransferGains(UUID playerUuid, List<class_1293> effects) {
		PENDING_NEGATIVE_STATUS_TRANSFER_GAINS.compute(playerUuid, (uuid, existing) -> {
			List<class_1293> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
			for (class_1293 effect : effects) {
				updated.add(copyWithHiddenMentalBreakdownIcon(effect));
			}

			return updated;
		});
	}

	/**
	 * Resolves the key through the attacker's world registry and passes the attacker as both
	 * entity arguments; the release source below differs only in its key.
	 */
	private static class_1282 createMentalBreakdownDamageSource(class_3222 attacker) {
		return new class_1282(
				attacker.method_51469().method_30349()
						.method_30530(class_7924.field_42534)
						.method_40290(MENTAL_BREAKDOWN_DAMAGE_TYPE),
				attacker,
				attacker
		);
	}

	private static class_1282 createEncouragementReleaseDamageSource(class_3222 attacker) {
		return new class_1282(
				attacker.method_51469().method_30349()
						.method_30530(class_7924.field_42534)
						.method_40290(ENCOURAGEMENT_RELEASE_DAMAGE_TYPE),
				attacker,
				attacker
		);
	}

	/**
	 * Base damage of 5 grows with sanity missing below 100, with no upper cap here: sanity 40
	 * gives 5 * 1.6 = 8, sanity 100 or more gives 5, and sanity -20 gives 5 * 2.2 = 11.
	 */
	private static float calculateMentalBreakdownDamage(class_3222 attacker) {
		double sanity = ((PlayerStressData) attacker).returnByDeath$getSanity();
		double missingSanityPercent = Math.max(0.0D, 100.0D - sanity);
		return (float) (MENTAL_BREAKDOWN_BASE_DAMAGE * (1.0D + missingSanityPercent / 100.0D));
	}

	/**
	 * Returns 0 with a message while the system is off and 1 otherwise; before and after are read
	 * around changeStress, so the message shows the stored values as read back.
	 */
	private static int changeStressCommand(class_3222 player, double delta) {
		if (!isStressSystemEnabled(player.method_5682())) {
			player.method_5671().method_9226(() -> ServerMessages.text(ServerMessages.Key.STRESS_SYSTEM_DISABLED), false);
			return 0;
		}

		PlayerStressData data = (PlayerStressData) player;
		double before = data.returnByDeath$getStress();
		changeStress(player, delta);
		double after = data.returnByDeath$getStress();
		player.method_5671().method_9226(
				() -> ServerMessages.text(
						ServerMessages.Key.STRESS_VALUE_CHANGED,
						ServerMessages.oneDecimal(before),
						ServerMessages.oneDecimal(after)
				),
				false
		);
		return 1;
	}

	/**
	 * Mirrors changeStressCommand for sanity, with the sanity message keys.
	 */
	private static int changeSanityCommand(class_3222 player, double delta) {
		if (!isStressSystemEnabled(player.method_5682())) {
			player.method_5671().method_9226(() -> ServerMessages.text(ServerMessages.Key.SANITY_SYSTEM_DISABLED), false);
			return 0;
		}

		PlayerStressData data = (PlayerStressData) player;
		double before = data.returnByDeath$getSanity();
		changeSanity(player, delta);
		double after = data.returnByDeath$getSanity();
		player.method_5671().method_9226(
				() -> ServerMessages.text(
						ServerMessages.Key.SANITY_VALUE_CHANGED,
						ServerMessages.oneDecimal(before),
						ServerMessages.oneDecimal(after)
				),
				false
		);
		return 1;
	}

	/**
	 * Counts recent encouragements for one target: receivedUses is capped at ceil(1 / 0.3) = 4 and
	 * resets once now reaches expiresAtMillis, which each use moves 10 minutes ahead, so steady
	 * use keeps the discount at its maximum of 1.
	 */
	private static class EncourageDiminishing {
		private int receivedUses;
		private long expiresAtMillis;

		private double getDiscount(long now) {
			if (now >= expiresAtMillis) {
				receivedUses = 0;
			}

			return Math.min(1.0D, receivedUses * ENCOURAGE_DIMINISHING_STEP);
		}

		private void recordUse(long now) {
			if (now >= expiresAtMillis) {
				receivedUses = 0;
			}

			receivedUses = Math.min(receivedUses + 1, (int) Math.ceil(1.0D / ENCOURAGE_DIMINISHING_STEP));
			expiresAtMillis = now + ENCOURAGE_DIMINISHING_WINDOW_MILLIS;
		}
	}

	/**
	 * Most recent non-repeat interaction of one caster, compared by target UUID, choice and
	 * wall-clock time.
	 */
	private record LastSocialInteraction(UUID targetUuid, SocialInteractionChoice choice, long timeMillis) {
	}

	/**
	 * The active flag as the client last sent it, and the server tick at which it was stored.
	 */
	private record ManualMovementInputState(boolean active, int updatedTick) {
	}

	/**
	 * Where a broken-down player stood on the previous tick; the dimension key makes a world
	 * change skip one measurement.
	 */
	private record MentalBreakdownMovementSnapshot(class_5321<class_1937> dimension, class_243 position) {
	}
}
