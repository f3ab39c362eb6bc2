// Stand-in for the game's launcher: the host's part of a start, as the README's start command runs it.
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import standin.loader.Loader;

public final class Start {
	public static void main(String[] args) throws Exception {
		Path worldDir = Path.of(args.length > 0 ? args[0] : "run/world");
		Loader.setGameDir(worldDir.toAbsolutePath().getParent());
		Loader.initClient();
		class_3222.MESSAGE_LISTENER = (player, message) -> System.out.println("<" + player.method_7334().getName() + "> " + message.getString());
		class_1132 server = new class_1132(worldDir);
		server.start();
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
		class_3222 player = server.method_3760().connect(profile);
		class_310 client = class_310.method_1551();
		client.connect(server, player);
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
			for (String line; (line = lines.poll()) != null; ) {
				if (!line.isBlank()) {
					server.runCommand(player.method_5671(), line.trim());
				}
			}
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
