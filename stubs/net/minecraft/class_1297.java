// Stand-in for Minecraft's Entity (class_1297): identity, position, motion, fire, riding, removal, damage hooks and NBT in plain form.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_5568, class_1275 {
	private static final AtomicInteger CURRENT_ID = new AtomicInteger();

	private final class_1299<?> type;
	private int id = CURRENT_ID.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	private class_1937 world;
	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;
	private class_243 velocity = class_243.field_1353;
	private boolean onGround;
	private boolean noGravity;
	private boolean invulnerable;
	private int fireTicks = -1;
	private class_4050 pose = class_4050.field_18076;
	private class_5529 removalReason;
	private class_1297 vehicle;
	private final List<class_1297> passengers = new ArrayList<>();
	public boolean field_6007;
	public boolean field_6037;
	public float field_6017;
	public int field_6008;
	public int field_6012;

	public class_1297(class_1299<?> type, class_1937 world) {
		this.type = type;
		this.world = world;
		method_5814(0.0, 0.0, 0.0);
	}

	// --- identity ---

	public int method_5628() {
		return id;
	}

	public void method_5838(int id) {
		this.id = id;
	}

	public UUID method_5667() {
		return uuid;
	}

	public void method_5826(UUID uuid) {
		this.uuid = uuid;
	}

	public class_1299<?> method_5864() {
		return type;
	}

	public class_1937 method_37908() {
		return world;
	}

	public void method_5866(class_1937 world) {
		this.world = world;
	}

	public MinecraftServer method_5682() {
		return world == null ? null : world.method_8503();
	}

	public class_8109 method_48923() {
		return world.method_48963();
	}

	/**
	 * Vanilla returns a custom name when one is set, and getDisplayName adds team styling and a
	 * hover event. Here both give only the type's translated name.
	 */
	public class_2561 method_5477() {
		return class_2561.method_43471(type.method_5882());
	}

	public class_2561 method_5476() {
		return method_5477();
	}

	public boolean method_7325() {
		return false;
	}

	public class_2168 method_5671() {
		return new class_2168(this);
	}

	// --- position and rotation ---

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public class_243 method_19538() {
		return new class_243(x, y, z);
	}

	public class_2338 method_24515() {
		return class_2338.method_49637(x, y, z);
	}

	public double method_23320() {
		return y + type.getHeight() * 0.85;
	}

	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	public void method_5808(double x, double y, double z, float yaw, float pitch) {
		method_5814(x, y, z);
		this.yaw = yaw;
		this.pitch = pitch;
		method_22862();
	}

	// resetPosition: vanilla makes the previous position the current one; the stand-in keeps no previous position
	public void method_22862() {
	}

	public class_238 method_5829() {
		return type.method_17683(x, y, z);
	}

	public float method_17682() {
		return type.getHeight();
	}

	public double method_5649(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double method_5858(class_1297 other) {
		return method_5649(other.x, other.y, other.z);
	}

	// --- motion ---

	public class_243 method_18798() {
		return velocity;
	}

	public void method_18799(class_243 velocity) {
		this.velocity = velocity;
	}

	public void method_18800(double x, double y, double z) {
		this.velocity = new class_243(x, y, z);
	}

	public boolean method_24828() {
		return onGround;
	}

	public boolean method_5740() {
		return noGravity;
	}

	public void method_5875(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public class_4050 method_18376() {
		return pose;
	}

	public void method_18380(class_4050 pose) {
		this.pose = pose;
	}

	// Plain stand-in for move(MovementType.SELF, movement): moves unless blocks or hard entities are in the way.
	protected void moveWithCollisions(class_243 movement) {
		double nx = x + movement.field_1352;
		double nz = z + movement.field_1350;
		boolean horizontalBlocked = !isFree(nx, y, nz);
		if (horizontalBlocked) {
			nx = x;
			nz = z;
		}
		double ny = y + movement.field_1351;
		boolean verticalBlocked = !isFree(nx, ny, nz);
		if (verticalBlocked && movement.field_1351 < 0.0) {
			double top = Math.floor(ny) + 1.0;
			ny = top <= y && isFree(nx, top, nz) ? top : y;
		} else if (verticalBlocked) {
			ny = y;
		}
		method_5814(nx, ny, nz);
		onGround = verticalBlocked && movement.field_1351 < 0.0;
		if (verticalBlocked) {
			velocity = new class_243(velocity.field_1352, 0.0, velocity.field_1350);
			if (onGround) {
				field_6017 = 0.0F;
			}
		} else if (movement.field_1351 < 0.0) {
			field_6017 -= (float) movement.field_1351;
		}
		if (horizontalBlocked) {
			velocity = new class_243(0.0, velocity.field_1351, 0.0);
		}
	}

	private boolean isFree(double x, double y, double z) {
		return world == null || world.method_18026(type.method_17683(x, y, z));
	}

	// --- fire ---

	public int method_20802() {
		return fireTicks;
	}

	public void method_20803(int fireTicks) {
		this.fireTicks = fireTicks;
	}

	/**
	 * Vanilla shortens this for living entities with Fire Protection; here seconds * 20 is used as
	 * is, so 8 seconds raises fireTicks to 160 unless it is already higher.
	 */
	public void method_5639(int seconds) {
		int ticks = seconds * 20;
		if (fireTicks < ticks) {
			fireTicks = ticks;
		}
	}

	// --- ticking ---

	public void method_5773() {
		method_5670();
	}

	// baseTick: age and burning
	public void method_5670() {
		field_6012++;
		// Vanilla puts fire out on the client, cools fire-immune types by 4 ticks without damage
		// and deals no fire damage in lava. Here the server alone counts down, dealing 1 damage on
		// each 20th tick.
		if (fireTicks > 0 && world != null && !world.method_8608()) {
			if (fireTicks % 20 == 0) {
				method_5643(method_48923().onFire(), 1.0F);
			}
			fireTicks--;
		}
	}

	// --- interaction and damage ---

	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		return class_1269.field_5811;
	}

	public class_1269 method_5664(class_1657 player, class_243 hitPos, class_1268 hand) {
		return class_1269.field_5811;
	}

	public void method_5694(class_1657 player) {
	}

	public boolean method_5679(class_1282 source) {
		// Vanilla tests the bypasses-invulnerability tag rather than these two keys. It also
		// covers creative-player sources, fire-immune types and fall-immune types.
		return method_31481() || invulnerable && !source.method_49708(class_8111.OUT_OF_WORLD)
				&& !source.method_49708(class_8111.GENERIC_KILL);
	}

	// Plain entities only note the hit (vanilla schedules a velocity update) and report no damage taken.
	public boolean method_5643(class_1282 source, float amount) {
		if (method_5679(source)) {
			return false;
		}
		field_6007 = true;
		return false;
	}

	// dropItem / dropStack: an item entity at this entity's position, spawned into the world
	public class_1542 method_5706(class_1935 item) {
		return method_5775(new class_1799(item));
	}

	public class_1542 method_5775(class_1799 stack) {
		if (stack.method_7960() || world == null || world.method_8608()) {
			return null;
		}
		class_1542 itemEntity = new class_1542(world, x, y, z, stack);
		itemEntity.method_6988();
		world.method_8649(itemEntity);
		return itemEntity;
	}

	public void method_5768() {
		method_5650(class_5529.KILLED);
	}

	// --- removal ---

	public boolean method_5805() {
		return !method_31481();
	}

	public boolean method_31481() {
		return removalReason != null;
	}

	public void method_5650(class_5529 reason) {
		method_31745(reason);
	}

	public final void method_31472() {
		method_5650(class_5529.DISCARDED);
	}

	// setRemoved: the world's entity manager drops removed entities on its next tick.
	public final void method_31745(class_5529 reason) {
		// Vanilla also passes the reason to the entity's change listener here.
		if (removalReason == null) {
			removalReason = reason;
		}
		if (removalReason.method_31486()) {
			method_5848();
		}
		for (class_1297 passenger : new ArrayList<>(passengers)) {
			passenger.method_5848();
		}
	}

	protected void method_31482() {
		removalReason = null;
	}

	public boolean method_31746() {
		if (removalReason != null && !removalReason.method_31487()) {
			return false;
		}
		return !method_5765() && passengers.stream().noneMatch(p -> p instanceof class_1657);
	}

	// --- riding ---

	public boolean method_5804(class_1297 entity) {
		return method_5873(entity, false);
	}

	/**
	 * force is ignored; vanilla checks canStartRiding and canAddPassenger when it is false.
	 */
	public boolean method_5873(class_1297 entity, boolean force) {
		if (entity == this || entity == vehicle) {
			return false;
		}
		for (class_1297 v = entity.vehicle; v != null; v = v.vehicle) {
			if (v == this) {
				return false;
			}
		}
		method_5848();
		vehicle = entity;
		entity.passengers.add(this);
		method_18380(class_4050.field_18076);
		return true;
	}

	public void method_5848() {
		if (vehicle != null) {
			vehicle.passengers.remove(this);
			vehicle = null;
		}
	}

	public boolean method_5765() {
		return vehicle != null;
	}

	public class_1297 method_5854() {
		return vehicle;
	}

	public List<class_1297> method_5685() {
		return List.copyOf(passengers);
	}

	public boolean method_5782() {
		return !passengers.isEmpty();
	}

	public Stream<class_1297> method_24204() {
		return Stream.concat(Stream.of(this), passengers.stream().flatMap(class_1297::method_24204));
	}

	// --- NBT ---

	public boolean method_5662(class_2487 nbt) {
		return !method_5765() && method_5786(nbt);
	}

	// saveSelfNbt: id plus data, unless removed for good or not savable
	public boolean method_5786(class_2487 nbt) {
		if (removalReason != null && !removalReason.method_31487()) {
			return false;
		}
		String id = getSavedEntityId();
		if (id == null) {
			return false;
		}
		nbt.method_10582("id", id);
		method_5647(nbt);
		return true;
	}

	protected final String getSavedEntityId() {
		return type.isSaveable() ? class_1299.method_5890(type).toString() : null;
	}

	public class_2487 method_5647(class_2487 nbt) {
		// Vanilla writes a rider's Pos with its vehicle's x and z.
		nbt.method_10566("Pos", doubles(x, y, z));
		nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
		class_2499 rotation = new class_2499();
		rotation.add(class_2494.method_23244(yaw));
		rotation.add(class_2494.method_23244(pitch));
		nbt.method_10566("Rotation", rotation);
		nbt.method_10548("FallDistance", field_6017);
		nbt.method_10575("Fire", (short) fireTicks);
		nbt.method_10556("OnGround", onGround);
		nbt.method_10556("Invulnerable", invulnerable);
		nbt.method_25927("UUID", uuid);
		if (noGravity) {
			nbt.method_10556("NoGravity", true);
		}
		method_5652(nbt);
		if (!passengers.isEmpty()) {
			class_2499 list = new class_2499();
			for (class_1297 passenger : passengers) {
				class_2487 passengerNbt = new class_2487();
				if (passenger.method_5786(passengerNbt)) {
					list.add(passengerNbt);
				}
			}
			if (!list.isEmpty()) {
				nbt.method_10566("Passengers", list);
			}
		}
		return nbt;
	}

	public void method_5651(class_2487 nbt) {
		class_2499 pos = nbt.method_10554("Pos", 6);
		class_2499 motion = nbt.method_10554("Motion", 6);
		class_2499 rotation = nbt.method_10554("Rotation", 5);
		if (motion.size() == 3) {
			method_18800(clampMotion(motion.method_10611(0)), clampMotion(motion.method_10611(1)), clampMotion(motion.method_10611(2)));
		}
		if (pos.size() == 3) {
			// Vanilla clamps the position to the world's limits and throws on non-finite values;
			// none of that happens here.
			method_5814(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2));
		}
		if (rotation.size() == 2) {
			yaw = rotation.method_10604(0);
			pitch = rotation.method_10604(1);
		}
		method_22862();
		field_6017 = nbt.method_10583("FallDistance");
		fireTicks = nbt.method_10568("Fire");
		onGround = nbt.method_10577("OnGround");
		invulnerable = nbt.method_10577("Invulnerable");
		if (nbt.method_25928("UUID")) {
			uuid = nbt.method_25926("UUID");
		}
		noGravity = nbt.method_10577("NoGravity");
		method_5749(nbt);
	}

	protected void method_5652(class_2487 nbt) {
	}

	protected void method_5749(class_2487 nbt) {
	}

	private static double clampMotion(double value) {
		return Math.abs(value) < 10.0 ? value : 0.0;
	}

	private static class_2499 doubles(double... values) {
		class_2499 list = new class_2499();
		for (double value : values) {
			list.add(class_2489.method_23241(value));
		}
		return list;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + uuid + " id=" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z)
				+ (removalReason == null ? "" : " removed=" + removalReason) + "]";
	}

	/**
	 * Vanilla's two unload reasons, which allow saving, are absent. Every reason here has save
	 * false, so method_5786 never saves a removed entity.
	 */
	public enum class_5529 {
		KILLED(true, false),
		DISCARDED(true, false),
		CHANGED_DIMENSION(false, false);

		private final boolean destroy;
		private final boolean save;

		class_5529(boolean destroy, boolean save) {
			this.destroy = destroy;
			this.save = save;
		}

		public boolean method_31486() {
			return destroy;
		}

		public boolean method_31487() {
			return save;
		}
	}
}
