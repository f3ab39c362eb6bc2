// Stand-in for Minecraft's World (class_1937): blocks in chunks, time, weather and light shared by server and client worlds.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936, AutoCloseable {
	public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));
	public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_nether"));
	public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("the_end"));

	protected final class_5269 field_9232;
	private final class_5321<class_1937> registryKey;
	private final class_2874 dimension;
	private final boolean isClient;
	private final class_5455 registryManager;
	private class_8109 damageSources;
	private class_2802 chunkManager;
	protected final class_5819 field_9229 = class_5819.method_43047();
	private final class_2784 border = new class_2784();

	protected class_1937(class_5269 properties, class_5321<class_1937> registryKey, class_5455 registryManager, class_2874 dimension, boolean isClient) {
		this.field_9232 = properties;
		this.registryKey = registryKey;
		this.registryManager = registryManager;
		this.dimension = dimension;
		this.isClient = isClient;
	}

	// a client world: its own copy of the level data, the static registries, the dimension named by the key
	protected class_1937(class_5321<class_1937> registryKey) {
		this(new class_31(), registryKey, new class_5455.Simple(),
				registryKey.equals(field_25180) ? class_2874.THE_NETHER : registryKey.equals(field_25181) ? class_2874.THE_END : class_2874.OVERWORLD, true);
	}

	public class_5321<class_1937> method_27983() {
		return this.registryKey;
	}

	@Override
	public class_2874 method_8597() {
		return this.dimension;
	}

	@Override
	public boolean method_8608() {
		return this.isClient;
	}

	@Override
	public class_5455 method_30349() {
		return this.registryManager;
	}

	public class_8109 method_48963() {
		if (this.damageSources == null) {
			this.damageSources = new class_8109(this.registryManager);
		}
		return this.damageSources;
	}

	@Override
	public class_5819 method_8409() {
		return this.field_9229;
	}

	@Override
	public class_5217 method_8401() {
		return this.field_9232;
	}

	@Override
	public class_2784 method_8621() {
		return this.border;
	}

	@Override
	public int method_31605() {
		return this.dimension.comp_652();
	}

	@Override
	public int method_31607() {
		return this.dimension.comp_651();
	}

	// getChunkManager: a plain map of generated chunks (the server world has its own manager)
	public class_2802 method_8398() {
		if (this.chunkManager == null) {
			this.chunkManager = new class_2802.Simple(this);
		}
		return this.chunkManager;
	}

	public class_2818 method_8497(int chunkX, int chunkZ) {
		return this.method_8398().getChunk(chunkX, chunkZ, true);
	}

	// getWorldChunk(pos)
	public class_2818 method_8500(class_2338 pos) {
		return this.method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
	}

	@Override
	public class_2680 method_8320(class_2338 pos) {
		if (this.method_31606(pos)) {
			// Positions outside the height range give plain air in this stub, where vanilla gives
			// void air.
			return class_2246.field_10124.method_9564();
		}
		return this.method_8500(pos).method_8320(pos);
	}

	@Override
	public class_2586 method_8321(class_2338 pos) {
		if (this.method_31606(pos)) {
			return null;
		}
		return this.method_8500(pos).method_8321(pos);
	}

	@Override
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		if (this.method_31606(pos)) {
			return false;
		}
		class_2818 chunk = this.method_8500(pos);
		class_2680 old = chunk.method_12010(pos, state, (flags & 64) != 0);
		if (old == null) {
			return false;
		}
		// Only flag 2 takes effect here; vanilla also notifies neighbours for flag 1 and runs
		// shape updates unless flag 16 is set.
		if ((flags & 2) != 0) {
			this.method_8413(pos, old, state, flags);
		}
		return true;
	}

	// updateListeners: vanilla tells the clients about the block change; the stand-in's client holds no blocks
	public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
	}

	public void method_8438(class_2586 blockEntity) {
		this.method_8500(blockEntity.method_11016()).addBlockEntity(blockEntity);
	}

	public void method_8544(class_2338 pos) {
		if (!this.method_31606(pos)) {
			this.method_8500(pos).removeBlockEntity(pos);
		}
	}

	// markDirty(pos): the chunk has unsaved changes
	public void method_8524(class_2338 pos) {
		class_2818 chunk = this.method_8398().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4);
		if (chunk != null) {
			chunk.setNeedsSaving(true);
		}
	}

	@Override
	public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
		// The heightmap type is ignored and a missing chunk is created; vanilla samples the given
		// heightmap and gives the bottom Y for unloaded chunks.
		return this.method_8497(x >> 4, z >> 4).getTopY(x, z);
	}

	@Override
	public int getSkyLightLevel(class_2338 pos) {
		if (!this.dimension.comp_642()) {
			return 0;
		}
		return pos.method_10264() >= this.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260()) ? 15 : 0;
	}

	// calculateAmbientDarkness: from the sun angle, dimmed by rain and thunder
	@Override
	public int method_8594() {
		double d = 1.0 - (Math.cos(this.dimension.method_28528(this.method_8532()) * Math.PI * 2.0) * 2.0 + 0.5);
		d = 1.0 - Math.max(0.0, Math.min(1.0, d));
		d *= 1.0 - this.method_8430(1.0F) * 5.0 / 16.0;
		d *= 1.0 - this.method_8478(1.0F) * 5.0 / 16.0;
		return (int) ((1.0 - d) * 11.0);
	}

	// getRainGradient / getThunderGradient (no fading in the stand-in)
	public float method_8430(float delta) {
		return this.field_9232.method_156() ? 1.0F : 0.0F;
	}

	public float method_8478(float delta) {
		return this.field_9232.method_156() && this.field_9232.method_203() ? 1.0F : 0.0F;
	}

	public boolean method_8530() {
		return !this.dimension.hasFixedTime() && this.method_8594() < 4;
	}

	public long method_8510() {
		return this.field_9232.method_188();
	}

	public long method_8532() {
		return this.field_9232.method_217();
	}

	public class_1928 method_8450() {
		return this.field_9232.method_146();
	}

	public class_2338 method_43126() {
		class_2338 pos = new class_2338(this.field_9232.method_215(), this.field_9232.method_144(), this.field_9232.method_166());
		if (!this.border.method_11952(pos)) {
			// Falls back to the top of column 0, 0, where vanilla uses the world border's centre.
			pos = new class_2338(0, this.method_8624(class_2902.class_2903.field_13203, 0, 0), 0);
		}
		return pos;
	}

	@Override
	public class_6880<class_1959> method_23753(class_2338 pos) {
		return class_6880.method_40223(this.dimension.comp_642() ? class_1959.PLAINS : class_1959.EMPTY);
	}

	@Override
	public class_1266 method_8404(class_2338 pos) {
		return new class_1266();
	}

	public abstract class_1297 method_8469(int id);

	@Override
	public MinecraftServer method_8503() {
		return null;
	}

	/**
	 * Vanilla closes the chunk manager here; this body does nothing.
	 */
	@Override
	public void close() {
	}
}
