// Stand-in for Minecraft's PlayerListS2CPacket (class_2703): tab-list updates (actions and one entry per player).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public record class_2703(EnumSet<class_2703.class_5893> actions, List<class_2703.class_2705> entries) implements class_2596<Object> {
	public class_2703(class_5893 action, class_3222 player) {
		this(EnumSet.of(action), List.of(new class_2705(player.method_5667(), player.method_7334(),
				player.field_13974.method_14257(), player.method_5477())));
	}

	/**
	 * This stub has one action; Minecraft's enum has several.
	 */
	public enum class_5893 {
		field_29137
	}

	public record class_2705(UUID profileId, GameProfile profile, class_1934 gameMode, class_2561 displayName) {
	}
}
