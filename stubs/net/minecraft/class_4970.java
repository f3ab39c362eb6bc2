// Stand-in for Minecraft's AbstractBlock (class_4970): the block base with its state base class.
package net.minecraft;

public abstract class class_4970 {
	protected final boolean solid;
	protected final float resistance;

	protected class_4970(boolean solid, float resistance) {
		this.solid = solid;
		this.resistance = resistance;
	}

	// getBlastResistance
	public float method_9520() {
		return this.resistance;
	}

	public abstract static class class_4971 {
		protected final class_2248 block;

		protected class_4971(class_2248 block) {
			this.block = block;
		}

		public class_2248 method_26204() {
			return this.block;
		}

		public boolean method_26215() {
			// Only field_10124 counts as air here; vanilla's isAir is also true for cave air and
			// void air.
			return this.block == class_2246.field_10124;
		}

		public boolean method_26164(class_6862<class_2248> tag) {
			return tag.contains(this.block);
		}

		// isSolidBlock: full opaque cube
		public boolean method_26212(class_1922 world, class_2338 pos) {
			return this.block.solid;
		}

		public boolean hasBlockEntity() {
			return this.block.getBlockEntityType() != null;
		}
	}
}
