// Stand-in for Minecraft's PersistentStateManager (class_26): loads, caches and saves a world's persistent states.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
	private final Map<String, class_18> field_134 = new HashMap<>();
	private final File field_17664;

	public class_26(File directory) {
		this.field_17664 = directory;
	}

	// getFile
	private File method_17922(String id) {
		return new File(this.field_17664, id + ".dat");
	}

	// getOrCreate
	public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
		T state = this.method_20786(readFunction, id);
		if (state != null) {
			return state;
		}
		T created = supplier.get();
		this.method_123(id, created);
		return created;
	}

	// get: the loaded state, else the one read from its file, else null
	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_20786(Function<class_2487, T> readFunction, String id) {
		class_18 state = this.field_134.get(id);
		if (state == null && !this.field_134.containsKey(id)) {
			state = this.method_120(readFunction, id);
			this.field_134.put(id, state);
		}
		return (T) state;
	}

	// readFromFile
	private <T extends class_18> T method_120(Function<class_2487, T> readFunction, String id) {
		try {
			if (this.method_17922(id).exists()) {
				class_2487 nbt = this.method_17923(id, class_2512.DATA_VERSION);
				return readFunction.apply(nbt.method_10562("data"));
			}
		} catch (Exception e) {
			org.slf4j.LoggerFactory.getLogger(class_26.class).error("Error loading saved data: {}", id, e);
		}
		return null;
	}

	public void method_123(String id, class_18 state) {
		this.field_134.put(id, state);
	}

	// readNbt(id, dataVersion): the whole file; there are no older formats to upgrade in the stand-in
	public class_2487 method_17923(String id, int dataVersion) throws IOException {
		// Reads gzip only; Minecraft also reads uncompressed files and upgrades older data.
		return class_2507.method_30613(this.method_17922(id));
	}

	// save: every dirty state to <directory>/<id>.dat
	public void method_125() {
		this.field_134.forEach((id, state) -> {
			if (state != null) {
				state.method_17919(this.method_17922(id));
			}
		});
	}
}
