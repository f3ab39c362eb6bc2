// Stand-in for Minecraft's Block (class_2248): a block kind with one default state and an optional block entity type.
package net.minecraft;

public class class_2248 extends class_4970 {
	private final class_2680 defaultState;
	// the block entity type naming this block, found on first use
	private class_2591<?> blockEntityType;
	private boolean blockEntityTypeResolved;

	public class_2248(boolean solid, float resistance) {
		super(solid, resistance);
		this.defaultState = new class_2680(this);
	}

	public final class_2680 method_9564() {
		return this.defaultState;
	}

	// createBlockEntity (BlockEntityProvider): null for blocks without a block entity type
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		class_2591<?> type = this.getBlockEntityType();
		return type == null ? null : type.method_11032(pos, state);
	}

	public class_2591<?> getBlockEntityType() {
		if (!this.blockEntityTypeResolved) {
			for (class_2591<?> type : class_7923.field_41181) {
				if (type.getBlocks().contains(this)) {
					this.blockEntityType = type;
				}
			}
			this.blockEntityTypeResolved = true;
		}
		return this.blockEntityType;
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}
}
