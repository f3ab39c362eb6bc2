// Stand-in for the game's launcher: the host's part of a start, as the README's start command runs it.
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import standin.loader.Loader;

public final class Start {
	private static volatile GameProfile localProfile;
	private static boolean loaded;

	/** Loads the mods as a Fabric client does. The local client joins before the server's JOIN event, as its login completes first. */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			if (handler.field_14140.method_7334().equals(localProfile)) {
				class_310.method_1551().connect(server, handler.field_14140);
			}
		});
		Loader.initClient();
	}

	/** The local client's player joins the server. */
	public static class_3222 joinLocal(MinecraftServer server, String name) {
		localProfile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		return server.method_3760().connect(localProfile);
	}

	public static void main(String[] args) throws Exception {
		Path worldDir = Path.of(args.length > 0 ? args[0] : "run/world");
		load();
		class_3222.MESSAGE_LISTENER = (player, message) -> System.out.println("<" + player.method_7334().getName() + "> " + message.getString());
		class_1132 server = new class_1132(worldDir);
		server.start();
		class_3222 player = joinLocal(server, "Player");
		class_310 client = class_310.method_1551();
		System.out.println("Started on " + worldDir.toAbsolutePath() + "; type commands such as /add_stress 10, end of input stops.");

		ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		while (reader.isAlive() || !lines.isEmpty()) {
			long next = System.nanoTime() + 50_000_000L;
			// One typed line a tick, as a person would type them.
			String line = lines.poll();
			if (line != null && !line.isBlank()) {
				server.runCommand(player.method_5671(), line.trim());
			}
			// Server and client tick in turn on this one thread, while Minecraft runs its
			// integrated server on a thread of its own.
			server.tick();
			client.tick();
			client.render(1.0F);
			long wait = next - System.nanoTime();
			if (wait > 0) {
				Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
			}
		}
		// A few more ticks let what the last command queued (a rollback at the end of a tick, a save) run.
		for (int i = 0; i < 20; i++) {
			server.tick();
			client.tick();
		}
		server.stop();
		System.out.println("Server stopped.");
	}
}
