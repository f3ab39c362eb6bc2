// Stand-in for Minecraft's Items (class_1802): the few vanilla items the stand-in needs, registered in the item registry.
package net.minecraft;

public class class_1802 {
	public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
	public static final class_1792 field_8831 = register("dirt", new class_1792(new class_1792.class_1793()));
	public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793()));
	public static final class_1792 field_8229 = register("bread", new class_1792(new class_1792.class_1793().food()));
	public static final class_1792 field_8550 = register("bucket", new class_1792(new class_1792.class_1793().method_7889(16)));
	public static final class_1792 field_8103 = register("milk_bucket", new class_1792(new class_1792.class_1793().method_7889(1)) {
		// MilkBucketItem.finishUsing: clears all status effects on the server and gives the bucket back
		@Override
		public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
			// Vanilla also awards the consume-item criterion and use stat here.
			if (user instanceof class_1657 player && !player.method_7337()) {
				stack.method_7934(1);
			}
			if (!world.method_8608()) {
				user.method_6012();
			}
			return stack.method_7960() ? new class_1799(field_8550) : stack;
		}
	});
	public static final class_1792 OAK_BOAT = register("oak_boat", new class_1792(new class_1792.class_1793().method_7889(1)));

	private static class_1792 register(String id, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
	}
}
