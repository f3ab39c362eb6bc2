// Stand-in for Minecraft's EntityType (class_1299): factory, spawn group and size of a kind of entity, registered by id.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

public class class_1299<T extends class_1297> {
	public static final class_1299<class_1657> field_6097 = register("player", (type, world) -> null, class_1311.field_17715, 0.6F, 1.8F, false, false);
	public static final class_1299<class_1642> field_6051 = register("zombie", class_1642::new, class_1311.field_6302, 0.6F, 1.95F, true, false);
	public static final class_1299<class_1548> field_6046 = register("creeper", class_1548::new, class_1311.field_6302, 0.6F, 1.7F, true, false);
	public static final class_1299<class_1452> field_6093 = register("pig", class_1452::new, class_1311.field_6294, 0.9F, 0.9F, true, false);
	public static final class_1299<class_1542> field_6052 = register("item", class_1542::new, class_1311.field_17715, 0.25F, 0.25F, true, false);
	public static final class_1299<class_1690> field_6121 = register("boat", class_1690::new, class_1311.field_17715, 1.375F, 0.5625F, true, false);

	private final class_4049<T> factory;
	private final class_1311 spawnGroup;
	private final float width;
	private final float height;
	private final boolean saveable;
	private String translationKey;

	// no type of the stand-ins is fire-immune, so fireImmune is not kept
	public class_1299(class_4049<T> factory, class_1311 spawnGroup, float width, float height, boolean saveable, boolean fireImmune) {
		this.factory = factory;
		this.spawnGroup = spawnGroup;
		this.width = width;
		this.height = height;
		this.saveable = saveable;
	}

	private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory, class_1311 group,
			float width, float height, boolean saveable, boolean fireImmune) {
		return class_2378.method_10230(class_7923.field_41177, new class_2960(id),
				new class_1299<>(factory, group, width, height, saveable, fireImmune));
	}

	// get(String id): the type registered under that id, if any
	public static Optional<class_1299<?>> method_5898(String id) {
		class_2960 parsed = class_2960.method_12829(id);
		if (parsed == null || !class_7923.field_41177.method_10250(parsed)) {
			return Optional.empty();
		}
		return Optional.of(class_7923.field_41177.method_10223(parsed));
	}

	public static class_2960 method_5890(class_1299<?> type) {
		return class_7923.field_41177.method_10221(type);
	}

	public T method_5883(class_1937 world) {
		return factory.create(this, world);
	}

	public class_1311 method_5891() {
		return spawnGroup;
	}

	public class_238 method_17683(double x, double y, double z) {
		float half = width / 2.0F;
		return new class_238(x - half, y, z - half, x + half, y + height, z + half);
	}

	public float getHeight() {
		return height;
	}

	public boolean isSaveable() {
		return saveable;
	}

	public String method_5882() {
		if (translationKey == null) {
			class_2960 id = method_5890(this);
			translationKey = "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.');
		}
		return translationKey;
	}

	// getEntityFromNbt: creates the entity named by "id" and reads the rest of the compound into it
	public static Optional<class_1297> getEntityFromNbt(class_2487 nbt, class_1937 world) {
		// Vanilla logs a warning when no type matches the id; here the result is just empty.
		return method_5898(nbt.method_10558("id")).map(type -> (class_1297) type.method_5883(world)).map(entity -> {
			entity.method_5651(nbt);
			return entity;
		});
	}

	public static class_1297 method_17842(class_2487 nbt, class_1937 world, Function<class_1297, class_1297> entityProcessor) {
		// Vanilla catches a RuntimeException thrown while loading each entity, logs it and treats
		// that entity as absent; here the exception propagates.
		return getEntityFromNbt(nbt, world).map(entityProcessor).map(entity -> {
			if (nbt.method_10573("Passengers", 9)) {
				class_2499 passengers = nbt.method_10554("Passengers", 10);
				for (int i = 0; i < passengers.size(); i++) {
					class_1297 passenger = method_17842(passengers.method_10602(i), world, entityProcessor);
					if (passenger != null) {
						passenger.method_5873(entity, true);
					}
				}
			}
			return entity;
		}).orElse(null);
	}

	@Override
	public String toString() {
		return method_5882();
	}

	// EntityFactory
	@FunctionalInterface
	public interface class_4049<T extends class_1297> {
		T create(class_1299<T> type, class_1937 world);
	}
}
