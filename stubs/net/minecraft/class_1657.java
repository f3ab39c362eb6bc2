// Stand-in for Minecraft's PlayerEntity (class_1657): profile, inventory, screens, abilities, sleeping, item pickup and entity interaction.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;

public abstract class class_1657 extends class_1309 {
	private final GameProfile gameProfile;
	private final class_1661 inventory = new class_1661(this);
	private final class_1656 abilities = new class_1656();
	public final class_1723 field_7498;
	public class_1703 field_7512;
	private int sleepTimer;

	public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
		super(class_1299.field_6097, world);
		method_5826(gameProfile.getId());
		this.gameProfile = gameProfile;
		this.field_7498 = new class_1723(inventory, !world.method_8608(), this);
		this.field_7512 = field_7498;
		method_5808(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5, yaw, 0.0F);
	}

	// createPlayerAttributes
	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23721, 1.0);
		defaults.put(class_5134.field_23719, 0.1);
	}

	public GameProfile method_7334() {
		return gameProfile;
	}

	@Override
	public class_2561 method_5477() {
		return class_2561.method_43470(gameProfile.getName());
	}

	public class_1661 method_31548() {
		return inventory;
	}

	public class_1656 method_31549() {
		return abilities;
	}

	public abstract boolean method_7325();

	public abstract boolean method_7337();

	public void method_7353(class_2561 message, boolean overlay) {
	}

	public void method_7355() {
	}

	// playSound: vanilla plays it for the players around (not this one); the stand-in has no listeners there
	public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
	}

	// --- hands come from the inventory ---

	@Override
	public class_1799 method_5998(class_1268 hand) {
		return hand == class_1268.field_5808 ? inventory.method_7391() : inventory.field_7544.get(0);
	}

	@Override
	public void method_6122(class_1268 hand, class_1799 stack) {
		if (hand == class_1268.field_5808) {
			inventory.method_5447(inventory.field_7545, stack);
		} else {
			inventory.field_7544.set(0, stack);
		}
	}

	// interact(entity, hand): a right click on an entity; Fabric API's UseEntityCallback is asked first, then the entity
	public class_1269 method_7287(class_1297 entity, class_1268 hand) {
		// Vanilla's interact returns PASS for spectators, and falls back to the held item's use on
		// the entity when the entity passes, but this stub does neither.
		class_1269 result = UseEntityCallback.EVENT.invoker().interact(this, method_37908(), hand, entity, null);
		return result != class_1269.field_5811 ? result : entity.method_5688(this, hand);
	}

	// --- screens ---

	public void method_7346() {
		field_7512 = field_7498;
	}

	// --- damage ---

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (abilities.invulnerable && !source.method_49708(class_8111.OUT_OF_WORLD) && !source.method_49708(class_8111.GENERIC_KILL)) {
			return false;
		}
		// Vanilla first scales damage from difficulty-scaled sources (zero on peaceful, amount/2+1
		// capped at the amount on easy, 1.5 times on hard), but this stub passes the amount on
		// unchanged.
		if (amount == 0.0F) {
			return false;
		}
		return super.method_5643(source, amount);
	}

	// --- sleeping ---

	public enum class_1658 {
		NOT_POSSIBLE_HERE,
		NOT_POSSIBLE_NOW,
		TOO_FAR_AWAY,
		OTHER_PROBLEM,
		NOT_SAFE
	}

	// Stand-in for trySleep(pos) (vanilla returns Either<SleepFailureReason, Unit>): null when the player fell asleep.
	public class_1658 trySleep(class_2338 pos) {
		method_18403(pos);
		sleepTimer = 0;
		return null;
	}

	public void method_7358(boolean skipSleepTimer, boolean updateSleepingPlayers) {
		super.method_18400();
		sleepTimer = skipSleepTimer ? 0 : 100;
	}

	@Override
	public void method_18400() {
		method_7358(true, true);
	}

	// canResetTimeBySleeping: asleep for the full 100 ticks, and (Fabric) EntitySleepEvents.ALLOW_RESETTING_TIME allows it
	public boolean canResetTimeBySleeping() {
		return method_6113() && sleepTimer >= 100 && EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(this);
	}

	// --- ticking ---

	@Override
	public void method_5773() {
		if (method_6113()) {
			sleepTimer = Math.min(100, sleepTimer + 1);
			if (!method_37908().method_8608() && method_37908().method_8530()) {
				method_7358(false, true);
			}
		} else if (sleepTimer > 0 && ++sleepTimer >= 110) {
			sleepTimer = 0;
		}
		super.method_5773();
	}

	// tickMovement: touches the entities around (item pickup) while alive and not spectating
	@Override
	public void method_6007() {
		super.method_6007();
		if (method_6032() > 0.0F && !method_7325() && !method_37908().method_8608()) {
			class_238 box = method_5829().method_1009(1.0, 0.5, 1.0);
			for (class_1297 entity : method_37908().method_18023(class_5575.method_31795(class_1297.class), box, e -> e != this)) {
				if (!entity.method_31481()) {
					entity.method_5694(this);
				}
			}
		}
	}

	// --- NBT ---

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
		nbt.method_10569("SelectedItemSlot", inventory.field_7545);
		nbt.method_10575("SleepTimer", (short) sleepTimer);
		abilities.method_7248(nbt);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		method_5826(gameProfile.getId());
		inventory.method_7397(nbt.method_10554("Inventory", 10));
		inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
		sleepTimer = nbt.method_10568("SleepTimer");
		abilities.method_7249(nbt);
	}
}
