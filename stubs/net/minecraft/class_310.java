// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton with options, window, mouse, keyboard input, the
// local player mirrored from a server player in the same process, a task queue, client ticks and a recorded HUD render.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
	private static class_310 instance;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final class_1041 window = new class_1041(854, 480);
	public final class_315 field_1690 = new class_315();
	public final class_312 field_1729 = new class_312();
	public final class_327 field_1772 = new class_327();
	public final class_329 field_1705 = new class_329(this);
	public class_638 field_1687;
	public class_746 field_1724;
	public class_437 field_1755;
	// the server this client is connected to, integrated or not (the stand-in's connection)
	private MinecraftServer connectedServer;
	private class_634 networkHandler;

	/**
	 * Creates the client on first call; Minecraft's getInstance returns the one made at startup.
	 */
	public static synchronized class_310 method_1551() {
		if (instance == null) {
			instance = new class_310();
		}
		return instance;
	}

	// Packets and other threads hand work to the client here; it runs at the start of the next tick.
	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	// Joins the server as its player: a client world for the player's dimension and the local player with the same
	// profile, entity id and position. Joining an integrated server (class_1132) makes this single player.
	public class_746 connect(MinecraftServer server, class_3222 serverPlayer) {
		this.connectedServer = server;
		networkHandler = new class_634(serverPlayer);
		field_1687 = new class_638(serverPlayer.method_37908().method_27983());
		class_746 player = new class_746(field_1687, networkHandler);
		player.method_5838(serverPlayer.method_5628());
		player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(), serverPlayer.method_36454(), serverPlayer.method_36455());
		player.field_3913 = new class_743(field_1690);
		field_1687.addEntity(player);
		field_1724 = player;
		return player;
	}

	public void disconnect() {
		field_1687 = null;
		field_1724 = null;
		connectedServer = null;
		networkHandler = null;
	}

	public MinecraftServer connectedServer() {
		return connectedServer;
	}

	// One client tick: queued tasks, START_CLIENT_TICK, the local player's keyboard input, END_CLIENT_TICK.
	public void tick() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		if (field_1724 != null) {
			field_1724.field_3913.method_3129(false, 0.0f);
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	// One frame: the in-game HUD (only while in a world) drawn into a recording DrawContext, which is returned.
	public class_332 render(float tickDelta) {
		class_332 context = new class_332();
		if (field_1687 != null) {
			field_1705.method_1753(context, tickDelta);
		}
		return context;
	}

	// GLFW key events; while a screen is open the keys go to the screen, not to the key bindings.
	public void pressKey(int glfwKey) {
		if (field_1755 == null) {
			class_304.setKeyPressed(glfwKey, true);
		}
	}

	public void releaseKey(int glfwKey) {
		class_304.setKeyPressed(glfwKey, false);
	}

	// Opening a screen releases every key binding, as vanilla does.
	public void method_1507(class_437 screen) {
		if (screen != null) {
			class_304.method_1437();
		}
		// Unlike Minecraft, the old screen's removed() and the new screen's init are never called.
		field_1755 = screen;
	}

	public boolean method_1542() {
		return connectedServer instanceof class_1132;
	}

	public class_1132 method_1576() {
		return connectedServer instanceof class_1132 integrated ? integrated : null;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	public class_1041 method_22683() {
		return window;
	}
}
