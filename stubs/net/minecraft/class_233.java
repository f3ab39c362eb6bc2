// Stand-in for Minecraft's TimerCallbackSerializer (class_233): turns timer callbacks into NBT and back by their "Type".
package net.minecraft;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.slf4j.Logger;

public class class_233<C> {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Only "function" is registered here. Vanilla also registers "function_tag", so such saved
	 * callbacks deserialize to null and are dropped.
	 */
	public static final class_233<net.minecraft.server.MinecraftServer> field_1306 = new class_233<net.minecraft.server.MinecraftServer>()
			.register(FunctionCallback.TYPE, FunctionCallback.class,
					nbt -> new FunctionCallback<>(new class_2960(nbt.method_10558("Name"))),
					(nbt, callback) -> nbt.method_10582("Name", callback.name().toString()));

	private final Map<String, Kind<C, ?>> byType = new HashMap<>();
	private final Map<Class<?>, Kind<C, ?>> byClass = new HashMap<>();

	// registerSerializer: one kind of callback, its "Type" name, and how it reads and writes its fields
	public <T extends class_234<C>> class_233<C> register(String type, Class<?> callbackClass, Function<class_2487, T> reader, BiConsumer<class_2487, T> writer) {
		Kind<C, T> kind = new Kind<>(type, reader, writer);
		byType.put(type, kind);
		byClass.put(callbackClass, kind);
		return this;
	}

	// serialize: NBT with "Type" plus the callback's own fields
	@SuppressWarnings("unchecked")
	public class_2487 serialize(class_234<C> callback) {
		Kind<C, class_234<C>> kind = (Kind<C, class_234<C>>) byClass.get(callback.getClass());
		if (kind == null) {
			throw new IllegalArgumentException("Don't know how to serialize " + callback.getClass());
		}
		class_2487 nbt = new class_2487();
		kind.writer.accept(nbt, callback);
		nbt.method_10582("Type", kind.type);
		return nbt;
	}

	// deserialize: null for an unknown type or bad data
	public class_234<C> method_972(class_2487 nbt) {
		Kind<C, ?> kind = byType.get(nbt.method_10558("Type"));
		if (kind == null) {
			return null;
		}
		try {
			return kind.reader.apply(nbt);
		} catch (RuntimeException e) {
			LOGGER.error("Failed to deserialize timer callback: {}", nbt, e);
			return null;
		}
	}

	private record Kind<C, T extends class_234<C>>(String type, Function<class_2487, T> reader, BiConsumer<class_2487, T> writer) {
	}

	// Vanilla's "function" callback: runs a function by id. The stand-in has no function manager, so the
	// call is only logged.
	public record FunctionCallback<T>(class_2960 name) implements class_234<T> {
		public static final String TYPE = "function";

		public void method_974(T server, class_236<T> events, long time) {
			LOGGER.warn("No function manager to run scheduled function {}", name);
		}
	}
}
