// Stand-in for Minecraft's WorldAccess (class_1936): a world with properties, difficulty, random and server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_5423 {
	class_5217 method_8401();

	class_1266 method_8404(class_2338 pos);

	default class_1267 method_8407() {
		return this.method_8401().method_207();
	}

	class_5819 method_8409();

	MinecraftServer method_8503();
}
