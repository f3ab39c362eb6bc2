// Stand-in for Minecraft's IntegratedServer (class_1132): the single-player server; the first player to join is its host.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
	public class_1132(Path worldDir) {
		super(worldDir);
	}

	@Override
	protected class_2170.class_5364 getRegistrationEnvironment() {
		return class_2170.class_5364.field_25421;
	}

	@Override
	public boolean method_3816() {
		return false;
	}

	@Override
	public boolean method_19466(GameProfile profile) {
		return this.getHostProfile() != null && profile.getName().equalsIgnoreCase(this.getHostProfile().getName());
	}
}
