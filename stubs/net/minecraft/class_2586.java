// Stand-in for Minecraft's BlockEntity (class_2586): data attached to one block position.
package net.minecraft;

public abstract class class_2586 {
	private final class_2591<?> type;
	protected class_1937 field_11863;
	protected final class_2338 field_11867;
	private class_2680 field_11866;

	public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
		this.type = type;
		this.field_11867 = pos.method_10062();
		this.field_11866 = state;
	}

	public class_1937 method_10997() {
		return this.field_11863;
	}

	public void method_31662(class_1937 world) {
		this.field_11863 = world;
	}

	public void method_11014(class_2487 nbt) {
	}

	protected void method_11007(class_2487 nbt) {
	}

	// createNbt
	public final class_2487 method_38242() {
		class_2487 nbt = new class_2487();
		this.method_11007(nbt);
		return nbt;
	}

	// createNbtWithIdentifyingData
	public final class_2487 method_38244() {
		class_2487 nbt = this.method_38243();
		nbt.method_10569("x", this.field_11867.method_10263());
		nbt.method_10569("y", this.field_11867.method_10264());
		nbt.method_10569("z", this.field_11867.method_10260());
		return nbt;
	}

	public final class_2487 method_38243() {
		class_2487 nbt = this.method_38242();
		nbt.method_10582("id", class_7923.field_41181.method_10221(this.type).toString());
		return nbt;
	}

	public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt) {
		class_2591.bootstrap();
		String id = nbt.method_10558("id");
		class_2591<?> type = class_7923.field_41181.method_10223(new class_2960(id));
		// This stub also returns null when the type does not support the state, and lets
		// exceptions from creating or reading escape, while Minecraft catches and logs them.
		if (type == null || !type.method_20526(state)) {
			return null;
		}
		class_2586 blockEntity = type.method_11032(pos, state);
		blockEntity.method_11014(nbt);
		return blockEntity;
	}

	public void method_5431() {
		if (this.field_11863 != null) {
			method_31663(this.field_11863, this.field_11867, this.field_11866);
		}
	}

	protected static void method_31663(class_1937 world, class_2338 pos, class_2680 state) {
		// Only marks the position dirty in this stub; Minecraft also updates comparators next to a
		// block that is not air.
		world.method_8524(pos);
	}

	public class_2338 method_11016() {
		return this.field_11867;
	}

	public class_2680 method_11010() {
		return this.field_11866;
	}

	public void method_31664(class_2680 state) {
		this.field_11866 = state;
	}

	public class_2591<?> method_11017() {
		return this.type;
	}

	// markRemoved and cancelRemoval: nothing in the stand-in asks whether a block entity was removed
	public void method_11012() {
	}

	public void method_10996() {
	}
}
