// Stand-in for Minecraft's ServerEntityManager (class_5579): a world's entities by UUID and id, loaded and saved per chunk.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Unlike vanilla, entities stay until removed: chunks are never unloaded, and there are no
 * sections or tracking statuses.
 */
public class class_5579<T extends class_5568> implements AutoCloseable {
	private final class_5571<T> field_27263;
	private final Predicate<T> isRemoved;
	private final Map<UUID, T> byUuid = new LinkedHashMap<>();
	private final Map<Integer, T> byId = new HashMap<>();
	private final Set<Long> loadedChunks = new HashSet<>();
	private final Map<Long, CompletableFuture<List<T>>> pendingLoads = new LinkedHashMap<>();

	public class_5579(class_5571<T> dataAccess, Predicate<T> isRemoved) {
		this.field_27263 = dataAccess;
		this.isRemoved = isRemoved;
	}

	// addEntity: false when an entity with that UUID is already there
	public boolean addEntity(T entity) {
		T present = this.byUuid.get(entity.method_5667());
		if (present != null && present != entity && !this.isRemoved.test(present)) {
			return false;
		}
		if (present != null) {
			this.byId.remove(present.method_5628());
		}
		this.byUuid.put(entity.method_5667(), entity);
		this.byId.put(entity.method_5628(), entity);
		return true;
	}

	// takes an entity out without removing it (a player leaving the world)
	public void removeEntity(T entity) {
		if (this.byUuid.get(entity.method_5667()) == entity) {
			this.byUuid.remove(entity.method_5667());
			this.byId.remove(entity.method_5628());
		}
	}

	public boolean has(UUID uuid) {
		return this.get(uuid) != null;
	}

	public T get(UUID uuid) {
		T entity = this.byUuid.get(uuid);
		return entity == null || this.isRemoved.test(entity) ? null : entity;
	}

	public T get(int id) {
		T entity = this.byId.get(id);
		return entity == null || this.isRemoved.test(entity) ? null : entity;
	}

	// the entities that are not removed, in the order they were added
	public List<T> getAll() {
		List<T> list = new ArrayList<>();
		for (T entity : this.byUuid.values()) {
			if (!this.isRemoved.test(entity)) {
				list.add(entity);
			}
		}
		return list;
	}

	// asks the data access for the stored entities of a chunk (once per chunk)
	public void loadChunk(class_1923 pos) {
		long key = pos.method_8324();
		if (!this.loadedChunks.contains(key) && !this.pendingLoads.containsKey(key)) {
			this.pendingLoads.put(key, this.field_27263.readChunkData(pos));
		}
	}

	// loadChunks: adds the entities of every finished chunk read
	private void method_31853() {
		Iterator<Map.Entry<Long, CompletableFuture<List<T>>>> it = this.pendingLoads.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, CompletableFuture<List<T>>> entry = it.next();
			if (!entry.getValue().isDone()) {
				continue;
			}
			it.remove();
			this.loadedChunks.add(entry.getKey());
			for (T entity : entry.getValue().join()) {
				entity.method_24204().forEach(e -> this.addEntity((T) e));
			}
		}
	}

	// tick: lets queued IO finish, adds loaded chunks' entities, drops removed entities
	public void tick() {
		this.field_27263.method_31758(false);
		this.method_31853();
		this.byUuid.values().removeIf(this.isRemoved);
		this.byId.values().removeIf(this.isRemoved);
	}

	// save: writes each chunk's entities through the data access and waits for the writes
	public void method_31829() {
		// stored entities of chunks that entities walked into are read first, so the writes do not drop them
		for (T entity : this.getAll()) {
			this.loadChunk(new class_1923(entity.method_24515()));
		}
		this.field_27263.method_31758(true);
		this.method_31853();
		Map<Long, List<T>> byChunk = new LinkedHashMap<>();
		for (long key : this.loadedChunks) {
			byChunk.put(key, new ArrayList<>());
		}
		for (T entity : this.getAll()) {
			if (entity.method_31746()) {
				byChunk.computeIfAbsent(new class_1923(entity.method_24515()).method_8324(), k -> new ArrayList<>()).add(entity);
			}
		}
		for (Map.Entry<Long, List<T>> entry : byChunk.entrySet()) {
			long key = entry.getKey();
			this.field_27263.writeChunkData(new class_1923((int) key, (int) (key >> 32)), entry.getValue());
		}
		this.field_27263.method_31758(true);
	}

	@Override
	public void close() {
		this.method_31829();
	}
}
