// Stand-in for Minecraft's BlockEntityType (class_2591): a block entity kind with its factory and the blocks that carry it.
package net.minecraft;

import java.util.Set;
import java.util.function.Supplier;

public class class_2591<T extends class_2586> {
	// the blocks are looked up on first use, so the types and the blocks may be created in either order
	public static final class_2591<class_2595> field_11914 = create("chest", class_2595::new, () -> Set.of(class_2246.field_10034));
	public static final class_2591<class_2614> field_11888 = create("hopper", class_2614::new, () -> Set.of(class_2246.field_10312));
	public static final class_2591<class_2619> field_11907 = create("jukebox", class_2619::new, () -> Set.of(class_2246.field_10223));

	private final class_5559<? extends T> factory;
	private final Supplier<Set<class_2248>> blockSupplier;
	private Set<class_2248> blocks;

	public class_2591(class_5559<? extends T> factory, Supplier<Set<class_2248>> blocks) {
		this.factory = factory;
		this.blockSupplier = blocks;
	}

	private static <T extends class_2586> class_2591<T> create(String id, class_5559<? extends T> factory, Supplier<Set<class_2248>> blocks) {
		return class_2378.method_10230(class_7923.field_41181, new class_2960(id), new class_2591<T>(factory, blocks));
	}

	public Set<class_2248> getBlocks() {
		if (this.blocks == null) {
			this.blocks = this.blockSupplier.get();
		}
		return this.blocks;
	}

	// makes sure the types (and the blocks) are created and registered
	public static void bootstrap() {
	}

	// instantiate
	public T method_11032(class_2338 pos, class_2680 state) {
		return this.factory.create(pos, state);
	}

	// supports
	public boolean method_20526(class_2680 state) {
		return this.getBlocks().contains(state.method_26204());
	}

	@FunctionalInterface
	public interface class_5559<T extends class_2586> {
		T create(class_2338 pos, class_2680 state);
	}
}
