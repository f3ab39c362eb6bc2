// Stand-in for Minecraft's MinecraftDedicatedServer (class_3176): a dedicated server; nobody is its host.
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_3176 extends MinecraftServer {
	public class_3176(Path worldDir) {
		super(worldDir);
	}

	@Override
	protected class_2170.class_5364 getRegistrationEnvironment() {
		return class_2170.class_5364.field_25420;
	}

	@Override
	public boolean method_3816() {
		return true;
	}
}
