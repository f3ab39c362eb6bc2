// Stand-in for Minecraft's Blocks (class_2246): the block constants, registered in the block registry.
package net.minecraft;

public class class_2246 {
	public static final class_2248 field_10124 = register("air", new class_2248(false, 0.0F));
	public static final class_2248 field_10340 = register("stone", new class_2248(true, 6.0F));
	public static final class_2248 field_10566 = register("dirt", new class_2248(true, 0.5F));
	public static final class_2248 field_10219 = register("grass_block", new class_2248(true, 0.6F));
	public static final class_2248 field_9987 = register("bedrock", new class_2248(true, 3600000.0F));
	public static final class_2248 field_10034 = register("chest", new class_2248(false, 2.5F));
	public static final class_2248 field_10312 = register("hopper", new class_2248(false, 4.8F));
	public static final class_2248 field_10223 = register("jukebox", new class_2248(true, 6.0F));
	public static final class_2248 field_10069 = register("red_bed", new class_2248(false, 0.2F));

	static {
		// Vanilla fills block tags from data packs; this stub adds the bed to the tag directly.
		class_3481.field_16443.add(field_10069);
	}

	private static class_2248 register(String id, class_2248 block) {
		return class_2378.method_10230(class_7923.field_41175, new class_2960(id), block);
	}
}
