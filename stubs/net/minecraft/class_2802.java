// Stand-in for Minecraft's ChunkManager (class_2802): access to a world's chunks.
package net.minecraft;

public abstract class class_2802 {
	// getChunk(x, z, FULL, create): the chunk, loading or generating it when create is true
	public abstract class_2818 getChunk(int x, int z, boolean create);

	public class_2818 method_21730(int x, int z) {
		return this.getChunk(x, z, false);
	}

	public boolean method_12123(int x, int z) {
		return this.getChunk(x, z, false) != null;
	}

	// chunks kept in memory and generated when first asked for
	public static class Simple extends class_2802 {
		private final class_1937 world;
		private final java.util.Map<Long, class_2818> chunks = new java.util.HashMap<>();

		public Simple(class_1937 world) {
			this.world = world;
		}

		@Override
		public class_2818 getChunk(int x, int z, boolean create) {
			class_2818 chunk = this.chunks.get(class_1923.method_8331(x, z));
			if (chunk == null && create) {
				chunk = new class_2818(this.world, new class_1923(x, z));
				chunk.generateTerrain();
				this.chunks.put(class_1923.method_8331(x, z), chunk);
			}
			return chunk;
		}
	}
}
