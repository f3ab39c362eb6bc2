// Stand-in for Minecraft's ClientWorld (class_638): the client's copy of a dimension, holding the entities it knows by network id.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_638 extends class_1937 {
	private final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
	private final List<class_742> players = new ArrayList<>();

	public class_638(class_5321<class_1937> registryKey) {
		super(registryKey);
	}

	// addEntity(id, entity): an entity the server told the client about, under its network id
	public void addEntity(class_1297 entity) {
		removeEntity(entity.method_5628());
		entitiesById.put(entity.method_5628(), entity);
		if (entity instanceof class_742 player) {
			players.add(player);
		}
	}

	public void removeEntity(int id) {
		class_1297 entity = entitiesById.remove(id);
		players.remove(entity);
	}

	@Override
	public class_1297 method_8469(int id) {
		return entitiesById.get(id);
	}

	@Override
	public List<class_742> method_18456() {
		return players;
	}

	@Override
	public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (class_1297 entity : entitiesById.values()) {
			T t = filter.method_31796(entity);
			if (t != null && entity.method_5829().method_994(box) && predicate.test(t)) {
				result.add(t);
			}
		}
		return result;
	}
}
