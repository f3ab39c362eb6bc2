// Stand-in for Minecraft's GameOptions (class_315): HUD hidden flag and the movement key bindings with their default keys.
package net.minecraft;

public class class_315 {
	private static final String MOVEMENT = "key.categories.movement";
	public boolean field_1842;
	public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, MOVEMENT);
	public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65, MOVEMENT);
	public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83, MOVEMENT);
	public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68, MOVEMENT);
	public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32, MOVEMENT);
	public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, MOVEMENT);
	// All key bindings, as shown on the controls screen; Fabric's KeyBindingHelper appends the mods' ones.
	public class_304[] field_1839 = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832};
}
