// Stand-in for Fabric API's ServerLifecycleEvents: fired by the server stand-in as it starts and stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Has no SERVER_STARTED or data-pack reload events, which Fabric API's class also offers.
 */
public final class ServerLifecycleEvents {
	public static final Event<ServerStarting> SERVER_STARTING = new Event<>(listeners -> server -> {
		for (ServerStarting listener : listeners) {
			listener.onServerStarting(server);
		}
	});
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server -> {
		for (ServerStopping listener : listeners) {
			listener.onServerStopping(server);
		}
	});
	public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(listeners -> server -> {
		for (ServerStopped listener : listeners) {
			listener.onServerStopped(server);
		}
	});

	private ServerLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ServerStarting {
		void onServerStarting(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopped {
		void onServerStopped(MinecraftServer server);
	}
}
