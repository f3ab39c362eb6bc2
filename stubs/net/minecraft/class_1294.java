// Stand-in for Minecraft's StatusEffects (class_1294): a few vanilla effects, registered under their vanilla ids.
package net.minecraft;

public final class class_1294 {
	public static final class_1291 field_5904 = register("speed", new class_1291(class_4081.field_18271, 3402751) {
	}.method_5566(class_5134.field_23719, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, class_1322.class_1323.field_6331));
	public static final class_1291 field_5916 = register("nausea", new class_1291(class_4081.field_18272, 5578058) {
	});
	public static final class_1291 field_5919 = register("blindness", new class_1291(class_4081.field_18272, 2039587) {
	});
	public static final class_1291 field_5899 = register("poison", new class_1291(class_4081.field_18272, 5149489) {
	});

	private class_1294() {
	}

	private static class_1291 register(String id, class_1291 effect) {
		return class_2378.method_10230(class_7923.field_41174, new class_2960(id), effect);
	}
}
