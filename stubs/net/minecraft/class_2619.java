// Stand-in for Minecraft's JukeboxBlockEntity (class_2619): holds one record (mixin target: setStack/removeStack).
package net.minecraft;

public class class_2619 extends class_2586 implements class_3829, class_8181 {
	private class_1799 record = class_1799.field_8037;

	public class_2619(class_2338 pos, class_2680 state) {
		super(class_2591.field_11907, pos, state);
	}

	public class_1799 method_5438(int slot) {
		return slot == 0 ? this.record : class_1799.field_8037;
	}

	public class_1799 method_5434(int slot, int amount) {
		class_1799 stack = this.record;
		this.record = class_1799.field_8037;
		if (!stack.method_7960()) {
			this.method_5431();
		}
		return stack;
	}

	public void method_5447(int slot, class_1799 stack) {
		if (slot == 0) {
			// Any stack is stored, with no playback, in this stub; Minecraft's jukebox takes only
			// a music disc while it is in a world, and starts playing it.
			this.record = stack;
			this.method_5431();
		}
	}

	public boolean method_5443(class_1657 player) {
		return this.field_11863 != null && this.field_11863.method_8321(this.field_11867) == this;
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		this.record = nbt.method_10573("RecordItem", 10) ? class_1799.method_7915(nbt.method_10562("RecordItem")) : class_1799.field_8037;
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		if (!this.record.method_7960()) {
			nbt.method_10566("RecordItem", this.record.method_7953(new class_2487()));
		}
	}
}
