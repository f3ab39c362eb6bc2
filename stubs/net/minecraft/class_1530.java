// Stand-in for Minecraft's AbstractDecorationEntity (class_1530): something hung on a block (painting, item frame); any hit breaks it.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
	protected class_2338 field_7100;

	protected class_1530(class_1299<? extends class_1530> type, class_1937 world) {
		super(type, world);
	}

	// onBreak: what falls off (the item) when broken
	public abstract void method_6889(class_1297 breaker);

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_5679(source)) {
			return false;
		}
		if (!method_31481() && !method_37908().method_8608()) {
			method_5768();
			field_6007 = true;
			method_6889(source.method_5529());
		}
		return true;
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		if (field_7100 != null) {
			nbt.method_10569("TileX", field_7100.method_10263());
			nbt.method_10569("TileY", field_7100.method_10264());
			nbt.method_10569("TileZ", field_7100.method_10260());
		}
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		if (nbt.method_10545("TileX")) {
			field_7100 = new class_2338(nbt.method_10550("TileX"), nbt.method_10550("TileY"), nbt.method_10550("TileZ"));
		}
	}
}
