// Stand-in for Minecraft's PersistentState (class_18): saved world data with a dirty flag, written to data/<id>.dat.
package net.minecraft;

import java.io.File;
import java.io.IOException;

public abstract class class_18 {
	private boolean field_72;

	public abstract class_2487 method_75(class_2487 nbt);

	public void method_80() {
		this.method_78(true);
	}

	public void method_78(boolean dirty) {
		this.field_72 = dirty;
	}

	public boolean method_79() {
		return this.field_72;
	}

	// save(file): {"data": state, "DataVersion": n} when dirty
	public void method_17919(File file) {
		if (!this.method_79()) {
			return;
		}
		class_2487 nbt = new class_2487();
		nbt.method_10566("data", this.method_75(new class_2487()));
		class_2512.method_48310(nbt);
		try {
			file.getParentFile().mkdirs();
			class_2507.method_30614(nbt, file);
		} catch (IOException e) {
			// Vanilla only logs this and still clears the dirty flag.
			throw new RuntimeException("Could not save data " + file, e);
		}
		this.method_78(false);
	}
}
