// Stand-in for Minecraft's ServerChunkManager (class_3215): a server world's loaded chunks, kept in <dimension>/region.nbt.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_3215 extends class_2802 {
	private final class_3218 world;
	private final File regionFile;
	private final Map<Long, class_2818> chunks = new LinkedHashMap<>();
	private class_2487 regionData;

	public class_3215(class_3218 world, File regionFile) {
		this.world = world;
		this.regionFile = regionFile;
	}

	@Override
	public class_2818 getChunk(int x, int z, boolean create) {
		long key = class_1923.method_8331(x, z);
		class_2818 chunk = this.chunks.get(key);
		if (chunk != null || !create) {
			return chunk;
		}
		chunk = new class_2818(this.world, new class_1923(x, z));
		String name = x + "," + z;
		class_2487 region = this.readRegion();
		if (region.method_10573(name, 10)) {
			chunk.readNbt(region.method_10562(name));
		} else {
			chunk.generateTerrain();
			chunk.setNeedsSaving(true);
		}
		this.chunks.put(key, chunk);
		this.world.onChunkLoaded(chunk);
		return chunk;
	}

	public List<class_2818> getLoadedChunks() {
		return new ArrayList<>(this.chunks.values());
	}

	/**
	 * Minecraft keeps chunks in .mca region files handled by its chunk storage; here all chunks
	 * share one NBT compound, read once and rewritten whole.
	 */
	private class_2487 readRegion() {
		if (this.regionData == null) {
			this.regionData = new class_2487();
			if (this.regionFile.isFile()) {
				try {
					this.regionData = class_2507.method_30613(this.regionFile);
				} catch (IOException e) {
					throw new RuntimeException("Cannot read " + this.regionFile, e);
				}
			}
		}
		return this.regionData;
	}

	// save(flush): writes every changed chunk into the region file
	public void method_17981(boolean flush) {
		class_2487 region = this.readRegion();
		boolean changed = false;
		for (class_2818 chunk : this.chunks.values()) {
			if (chunk.needsSaving()) {
				region.method_10566(chunk.method_12004().field_9181 + "," + chunk.method_12004().field_9180, chunk.writeNbt());
				chunk.setNeedsSaving(false);
				changed = true;
			}
		}
		if (changed || !this.regionFile.exists()) {
			try {
				this.regionFile.getParentFile().mkdirs();
				class_2507.method_30614(class_2512.method_48310(region), this.regionFile);
			} catch (IOException e) {
				throw new RuntimeException("Cannot write " + this.regionFile, e);
			}
		}
	}
}
