// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command and where its feedback goes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
	public static final SimpleCommandExceptionType field_9823 = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

	private final MinecraftServer server;
	private final class_1297 entity;
	private final int level;
	private final Consumer<class_2561> output;

	public class_2168(MinecraftServer server, class_1297 entity, class_3218 world, class_243 position, int level, String name, Consumer<class_2561> output) {
		this.server = server;
		this.entity = entity;
		this.level = level;
		this.output = output;
	}

	// an entity's source (Entity.getCommandSource): a player gets the feedback as chat, other entities drop it
	public class_2168(class_1297 entity) {
		this(entity.method_5682(), entity, entity.method_37908() instanceof class_3218 w ? w : null, entity.method_19538(),
				entity instanceof class_3222 player && player.method_5682() != null ? player.method_5682().getPermissionLevel(player.method_7334()) : 0,
				entity.method_5477().getString(),
				entity instanceof class_3222 player ? text -> player.method_7353(text, false) : text -> { });
	}

	public class_3222 method_9207() throws CommandSyntaxException {
		if (this.entity instanceof class_3222 player) {
			return player;
		}
		throw field_9823.create();
	}

	public MinecraftServer method_9211() {
		return this.server;
	}

	public class_1297 method_9228() {
		return this.entity;
	}

	@Override
	public boolean method_9259(int level) {
		return this.level >= level;
	}

	public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
		// broadcastToOps is ignored here; vanilla also relays the message to operators and the
		// log, and sends nothing for silent sources.
		this.output.accept(feedbackSupplier.get());
	}

	public void method_9213(class_2561 message) {
		// Vanilla colours the error red before sending it; this stub sends it unchanged.
		this.output.accept(message);
	}
}
