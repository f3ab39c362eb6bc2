// Stand-in for Minecraft's CommandRegistryAccess (class_7157): registry lookups for command arguments.
package net.minecraft;

public class class_7157 {
	private final class_5455 registryManager;

	public class_7157(class_5455 registryManager) {
		this.registryManager = registryManager;
	}
}
