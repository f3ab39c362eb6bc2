// Stand-in for Minecraft's ChunkDataAccess (class_5571): reads and writes the stored entities of one chunk; IO is queued until awaitAll.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface class_5571<T> extends AutoCloseable {
	// readChunkData: completes once the queued read has run
	CompletableFuture<List<T>> readChunkData(class_1923 pos);

	// writeChunkData: the entities are serialized now, the file is written by the queued task
	void writeChunkData(class_1923 pos, List<T> entities);

	// awaitAll: runs every queued read and write
	void method_31758(boolean sync);

	@Override
	default void close() throws IOException {
		this.method_31758(true);
	}

	// the server's entity storage: one NBT file per chunk, <dimension>/entities/c.<x>.<z>.dat
	class FileStorage implements class_5571<class_1297> {
		private final class_3218 world;
		private final File directory;
		private final Deque<Runnable> tasks = new ArrayDeque<>();

		public FileStorage(class_3218 world, File directory) {
			this.world = world;
			this.directory = directory;
		}

		public File fileFor(class_1923 pos) {
			return new File(this.directory, "c." + pos.field_9181 + "." + pos.field_9180 + ".dat");
		}

		@Override
		public CompletableFuture<List<class_1297>> readChunkData(class_1923 pos) {
			CompletableFuture<List<class_1297>> future = new CompletableFuture<>();
			this.tasks.add(() -> {
				List<class_1297> entities = new ArrayList<>();
				File file = this.fileFor(pos);
				try {
					if (file.isFile()) {
						class_2499 list = class_2507.method_30613(file).method_10554("Entities", 10);
						for (int i = 0; i < list.size(); i++) {
							class_1297 entity = class_1299.method_17842(list.method_10602(i), this.world, e -> e);
							if (entity != null) {
								entities.add(entity);
							}
						}
					}
					future.complete(entities);
				} catch (IOException | RuntimeException e) {
					future.completeExceptionally(e);
				}
			});
			return future;
		}

		@Override
		public void writeChunkData(class_1923 pos, List<class_1297> entities) {
			class_2499 list = new class_2499();
			for (class_1297 entity : entities) {
				class_2487 nbt = new class_2487();
				if (entity.method_5662(nbt)) {
					list.add(nbt);
				}
			}
			File file = this.fileFor(pos);
			class_2487 data = new class_2487();
			data.method_10566("Entities", list);
			data.method_10539("Position", new int[]{pos.field_9181, pos.field_9180});
			class_2512.method_48310(data);
			this.tasks.add(() -> {
				if (list.size() == 0 && !file.exists()) {
					return;
				}
				try {
					this.directory.mkdirs();
					class_2507.method_30614(data, file);
				} catch (IOException e) {
					throw new RuntimeException("Cannot write " + file, e);
				}
			});
		}

		@Override
		public void method_31758(boolean sync) {
			// sync is ignored and tasks run on the calling thread; vanilla does its IO on a worker
			// thread.
			Runnable task;
			while ((task = this.tasks.poll()) != null) {
				task.run();
			}
		}
	}
}
