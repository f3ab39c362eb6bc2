// Stand-in for Minecraft's NbtHelper (class_2512): block state <-> NBT and the DataVersion tag.
package net.minecraft;

public final class class_2512 {
	// 1.20.1's save data version
	public static final int DATA_VERSION = 3465;

	private class_2512() {
	}

	/**
	 * Only the Name is written and read in this stub; Minecraft also stores and restores the
	 * state's Properties.
	 */
	public static class_2487 method_10686(class_2680 state) {
		class_2487 nbt = new class_2487();
		nbt.method_10582("Name", class_7923.field_41175.method_10221(state.method_26204()).toString());
		return nbt;
	}

	public static class_2680 method_10681(class_7871<class_2248> lookup, class_2487 nbt) {
		if (!nbt.method_10573("Name", 8)) {
			return class_2246.field_10124.method_9564();
		}
		class_2960 id = new class_2960(nbt.method_10558("Name"));
		return lookup.method_46746(class_5321.method_29179(class_7924.field_41254, id))
				.map(entry -> entry.comp_349().method_9564())
				.orElse(class_2246.field_10124.method_9564());
	}

	public static class_2487 method_48310(class_2487 nbt) {
		nbt.method_10569("DataVersion", DATA_VERSION);
		return nbt;
	}
}
