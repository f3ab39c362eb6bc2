// Stand-in for Minecraft's Language (class_2477): the English table from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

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
		Set<String> seen = new HashSet<>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				scan(new File(entry).getAbsoluteFile(), table, seen);
			}
		}
		// Class loaders that are not the system class path (IDE, test runners) still answer for directories.
		try {
			ClassLoader loader = class_2477.class.getClassLoader();
			Enumeration<URL> roots = loader.getResources("assets");
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if ("file".equals(url.getProtocol())) {
					scan(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).getParentFile(), table, seen);
				}
			}
		} catch (IOException ignored) {
			// nothing more to read
		}
		return new class_2477(table);
	}

	private static void scan(File file, Map<String, String> table, Set<String> seen) {
		if (!seen.add(file.getPath()) || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			Path assets = file.toPath().resolve("assets");
			if (!Files.isDirectory(assets)) {
				return;
			}
			try (Stream<Path> namespaces = Files.list(assets)) {
				for (Path ns : (Iterable<Path>) namespaces::iterator) {
					Path lang = ns.resolve("lang").resolve("en_us.json");
					if (Files.isRegularFile(lang)) {
						try (InputStream in = Files.newInputStream(lang)) {
							read(in, table);
						}
					}
				}
			} catch (IOException ignored) {
				// unreadable directory: skipped
			}
		} else if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
			try (JarFile jar = new JarFile(file)) {
				Enumeration<? extends ZipEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					ZipEntry e = entries.nextElement();
					if (LANG_FILE.matcher(e.getName()).matches()) {
						try (InputStream in = jar.getInputStream(e)) {
							read(in, table);
						}
					}
				}
				// A manifest-only jar (as test runners use) lists the real class path.
				Manifest manifest = jar.getManifest();
				String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
				if (classPath != null) {
					for (String ref : classPath.trim().split("\\s+")) {
						try {
							URL url = new URL(file.toURI().toURL(), ref);
							if ("file".equals(url.getProtocol())) {
								scan(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), table, seen);
							}
						} catch (IOException ignored) {
							// bad entry: skipped
						}
					}
				}
			} catch (IOException ignored) {
				// unreadable jar: skipped
			}
		}
	}

	private static void read(InputStream in, Map<String, String> table) throws IOException {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				table.put(e.getKey(), e.getValue().getAsString());
			}
		} catch (RuntimeException e) {
			throw new IOException("Bad language file", e);
		}
	}
}
