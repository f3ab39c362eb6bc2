// Stand-in for Minecraft's Language (class_2477): the English table from every assets/<ns>/lang/en_us.json in a class path folder
// (forEachJson, which finds them, also finds the server's data files).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class class_2477 {
	private static final Pattern LANG_FILE = Pattern.compile("assets/[a-z0-9_.-]+/lang/en_us\\.json");
	private static volatile class_2477 instance;
	private final Map<String, String> translations;

	private class_2477(Map<String, String> translations) {
		this.translations = translations;
	}

	// getInstance: loaded on first use
	public static class_2477 method_10517() {
		class_2477 language = instance;
		if (language == null) {
			synchronized (class_2477.class) {
				if (instance == null) {
					instance = load();
				}
				language = instance;
			}
		}
		return language;
	}

	// get(key): the English text, or the key itself
	public String method_4679(String key) {
		return translations.getOrDefault(key, key);
	}

	// hasTranslation
	public boolean method_4678(String key) {
		return translations.containsKey(key);
	}

	private static class_2477 load() {
		Map<String, String> table = new HashMap<>();
		forEachJson("assets", LANG_FILE, (m, json) -> {
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				// Values are kept as written. Vanilla rewrites %d and %f style placeholders to %s.
				table.put(e.getKey(), e.getValue().getAsString());
			}
		});
		return new class_2477(table);
	}

	// stand-in: each JSON file under <root>/ in a class path folder whose path from that folder matches, in class path order
	// (the mod's resources are in target/classes both for the start and for the tests; jars are not searched)
	public static void forEachJson(String root, Pattern pattern, BiConsumer<Matcher, JsonObject> action) {
		try {
			Enumeration<URL> roots = class_2477.class.getClassLoader().getResources(root);
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if (!"file".equals(url.getProtocol())) {
					continue;
				}
				Path dir = Path.of(url.toURI());
				try (Stream<Path> files = Files.walk(dir)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						Matcher m = pattern.matcher(dir.getParent().relativize(file).toString().replace(File.separatorChar, '/'));
						if (m.matches()) {
							try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
								action.accept(m, JsonParser.parseReader(reader).getAsJsonObject());
							}
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot read the class path's " + root + "/ files", e);
		}
	}
}
