// Stand-in for Minecraft's BlockTags (class_3481): block tag keys.
package net.minecraft;

public final class class_3481 {
	/**
	 * Only the beds tag here; vanilla defines many more.
	 */
	public static final class_6862<class_2248> field_16443 = class_6862.method_40092(class_7924.field_41254, new class_2960("beds"));

	private class_3481() {
	}
}
