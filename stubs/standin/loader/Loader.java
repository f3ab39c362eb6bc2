// Stand-in for Fabric Loader: every fabric.mod.json on the class path is a mod; calls their entrypoints and answers FabricLoader.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class Loader implements FabricLoader {
	public static final Loader INSTANCE = new Loader();

	private final Map<String, Mod> mods = new LinkedHashMap<>();

	private Loader() {
		// Built-in mods, as Fabric Loader provides them: the game, Java, the loader, and Fabric API (all stand-ins here).
		add(new Mod("java", System.getProperty("java.specification.version"), Map.of(), List.of(), Map.of(), "built-in"));
		add(new Mod("minecraft", "1.20.1", Map.of(), List.of(), Map.of(), "built-in"));
		add(new Mod("fabricloader", "0.14.22", Map.of(), List.of(), Map.of(), "built-in"));
		add(new Mod("fabric-api", "0.92.2+1.20.1", Map.of(), List.of(), Map.of(), "built-in"));
		try {
			Enumeration<URL> found = Loader.class.getClassLoader().getResources("fabric.mod.json");
			while (found.hasMoreElements()) {
				URL url = found.nextElement();
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					add(Mod.parse(JsonParser.parseReader(reader).getAsJsonObject(), url.toString()));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read fabric.mod.json", e);
		}
	}

	private void add(Mod mod) {
		Mod old = mods.putIfAbsent(mod.id(), mod);
		if (old != null) {
			throw new IllegalStateException("Duplicate mod " + mod.id() + ": " + old.origin() + " and " + mod.origin());
		}
	}

	/** Mixin configs named by every mod, in mod order (read by the agent before any game class loads). */
	public static synchronized List<String> mixinConfigs() {
		List<String> configs = new ArrayList<>();
		for (Mod mod : INSTANCE.mods.values()) {
			configs.addAll(mod.mixinConfigs());
		}
		return configs;
	}

	/** Adds a mod that has no entrypoints, as if its jar were in the mods folder (for tests). */
	public static synchronized void addMod(String id, String version) {
		INSTANCE.add(new Mod(id, version, Map.of(), List.of(), Map.of(), "added"));
	}

	/** Removes a mod that addMod added, so the mods of one test do not stay for the next. */
	public static synchronized void removeMod(String id) {
		if (INSTANCE.mods.containsKey(id) && "added".equals(INSTANCE.mods.get(id).origin())) {
			INSTANCE.mods.remove(id);
		}
	}

	/** Calls every "main" entrypoint's onInitialize(), then every "client" entrypoint's onInitializeClient() (as on a Fabric client). */
	public static synchronized void initClient() {
		MixinAgent.checkStarted();
		INSTANCE.checkDependencies();
		INSTANCE.run("main", ModInitializer.class, ModInitializer::onInitialize);
		INSTANCE.run("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
	}

	private void checkDependencies() {
		for (Mod mod : mods.values()) {
			// Only the presence of each dependency is checked; Fabric Loader also refuses a
			// version outside the given range.
			for (String dependency : mod.depends().keySet()) {
				if (!mods.containsKey(dependency)) {
					throw new IllegalStateException("Mod " + mod.id() + " requires " + dependency + " " + mod.depends().get(dependency) + ", which is missing");
				}
			}
		}
	}

	private <T> void run(String key, Class<T> type, Consumer<T> call) {
		for (Mod mod : List.copyOf(mods.values())) {
			for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
				T entrypoint;
				try {
					// Each value must name a class with a no-argument constructor; Fabric Loader's
					// default adapter also accepts "Class::member" for a static field or method.
					Class<?> c = Class.forName(className, true, Loader.class.getClassLoader());
					entrypoint = type.cast(c.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalStateException("Cannot create " + key + " entrypoint " + className + " of mod " + mod.id(), e);
				}
				call.accept(entrypoint);
			}
		}
	}

	@Override
	public synchronized boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	@Override
	public synchronized Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	record Mod(String id, String version, Map<String, List<String>> entrypoints,
			List<String> mixinConfigs, Map<String, String> depends, String origin) implements ModContainer, ModMetadata {
		static Mod parse(JsonObject json, String origin) {
			Map<String, List<String>> entrypoints = new LinkedHashMap<>();
			if (json.has("entrypoints")) {
				for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
					List<String> classes = new ArrayList<>();
					for (JsonElement entry : e.getValue().getAsJsonArray()) {
						classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
					}
					entrypoints.put(e.getKey(), classes);
				}
			}
			List<String> mixins = new ArrayList<>();
			if (json.has("mixins")) {
				// This one process is client and integrated server at once, so configs of either environment apply.
				for (JsonElement entry : json.getAsJsonArray("mixins")) {
					mixins.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
				}
			}
			Map<String, String> depends = new LinkedHashMap<>();
			if (json.has("depends")) {
				for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("depends").entrySet()) {
					depends.put(e.getKey(), e.getValue().toString());
				}
			}
			return new Mod(json.get("id").getAsString(), json.get("version").getAsString(), entrypoints, mixins, depends, origin);
		}

		@Override
		public ModMetadata getMetadata() {
			return this;
		}

		@Override
		public Version getVersion() {
			return new ModVersion(version);
		}
	}

	record ModVersion(String text) implements Version {
		@Override
		public String getFriendlyString() {
			return text;
		}
	}
}
