// Stand-in for Minecraft's InGameHud (class_329): draws the vanilla health and armor rows (recorded) and fires Fabric's HudRenderCallback, also with the HUD hidden.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
	private static final class_2960 ICONS = new class_2960("textures/gui/icons.png");
	private final class_310 client;

	public class_329(class_310 client) {
		this.client = client;
	}

	// The vanilla parts are skipped with the HUD hidden (F1); Fabric's callback fires at the end of render either way.
	public void method_1753(class_332 context, float tickDelta) {
		class_746 player = client.field_1724;
		// Creative and spectator players have no status bars (vanilla asks the interaction manager).
		if (!client.field_1690.field_1842 && player != null && !player.method_7337() && !player.method_7325()) {
			method_1760(context);
		}
		HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
	}

	// Hearts (rows of 10 from the bottom) and the armor row above them, laid out as vanilla's renderStatusBars.
	public void method_1760(class_332 context) {
		class_746 player = client.field_1724;
		if (player == null) {
			return;
		}
		int width = client.method_22683().method_4486();
		int height = client.method_22683().method_4502();
		int left = width / 2 - 91;
		int top = height - 39;
		int health = class_3532.method_15386(player.method_6032());
		float maxHealth = Math.max(player.method_6063(), health);
		int absorption = class_3532.method_15386(player.method_6067());
		int rows = class_3532.method_15386((maxHealth + absorption) / 2.0f / 10.0f);
		int rowHeight = Math.max(10 - (rows - 2), 3);
		int armorY = top - (rows - 1) * rowHeight - 10;

		int armor = player.method_6096();
		for (int i = 0; armor > 0 && i < 10; i++) {
			int u = i * 2 + 1 < armor ? 34 : i * 2 + 1 == armor ? 25 : 16;
			icon(context, left + i * 8, armorY, u, 9);
		}

		int hearts = class_3532.method_15386(maxHealth / 2.0f) + class_3532.method_15386(absorption / 2.0f);
		for (int i = hearts - 1; i >= 0; i--) {
			int x = left + i % 10 * 8;
			int y = top - i / 10 * rowHeight;
			icon(context, x, y, 16, 0);
			if (i * 2 + 1 < health) {
				icon(context, x, y, 52, 0);
			} else if (i * 2 + 1 == health) {
				icon(context, x, y, 61, 0);
			}
		}
	}

	private static void icon(class_332 context, int x, int y, int u, int v) {
		context.method_25293(ICONS, x, y, 9, 9, u, v, 9, 9, 256, 256);
	}
}
