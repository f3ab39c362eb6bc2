// Stand-in for Minecraft's Timer (class_236): named callbacks scheduled at game times, fired in time order.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class class_236<T> {
	private final class_233<T> callback;
	private final PriorityQueue<Event<T>> events = new PriorityQueue<>(Comparator.<Event<T>>comparingLong(e -> e.triggerTime).thenComparingLong(e -> e.id));
	private final Map<String, Map<Long, Event<T>>> eventsByName = new LinkedHashMap<>();
	private long eventCounter;

	public class_236(class_233<T> callback) {
		this.callback = callback;
	}

	// from saved NBT (the list toNbt wrote)
	public class_236(class_233<T> callback, class_2499 nbt) {
		this(callback);
		for (int i = 0; i < nbt.size(); i++) {
			class_2487 event = nbt.method_10602(i);
			class_234<T> cb = callback.method_972(event.method_10562("Callback"));
			if (cb != null) {
				method_985(event.method_10558("Name"), event.method_10537("TriggerTime"), cb);
			}
		}
	}

	// processEvents: fire every event due at or before time
	public void method_988(T server, long time) {
		while (true) {
			Event<T> event = events.peek();
			if (event == null || event.triggerTime > time) {
				return;
			}
			events.remove();
			Map<Long, Event<T>> row = eventsByName.get(event.name);
			if (row != null) {
				row.remove(event.triggerTime);
				if (row.isEmpty()) {
					eventsByName.remove(event.name);
				}
			}
			event.callback.method_974(server, this, time);
		}
	}

	// setEvent: one event per (name, time)
	public void method_985(String name, long triggerTime, class_234<T> cb) {
		Map<Long, Event<T>> row = eventsByName.computeIfAbsent(name, k -> new LinkedHashMap<>());
		if (!row.containsKey(triggerTime)) {
			Event<T> event = new Event<>(triggerTime, ++eventCounter, name, cb);
			row.put(triggerTime, event);
			events.add(event);
		}
	}

	// remove: all events with that name; returns how many
	public int method_22593(String name) {
		Map<Long, Event<T>> row = eventsByName.remove(name);
		if (row == null) {
			return 0;
		}
		events.removeAll(row.values());
		return row.size();
	}

	// getEventNames: live, read-only view
	public Set<String> method_22592() {
		return Collections.unmodifiableSet(eventsByName.keySet());
	}

	// toNbt: events in firing order
	public class_2499 method_982() {
		List<Event<T>> sorted = new ArrayList<>(events);
		sorted.sort(events.comparator());
		class_2499 list = new class_2499();
		for (Event<T> event : sorted) {
			class_2487 nbt = new class_2487();
			nbt.method_10582("Name", event.name);
			nbt.method_10544("TriggerTime", event.triggerTime);
			nbt.method_10566("Callback", callback.serialize(event.callback));
			list.add(nbt);
		}
		return list;
	}

	private record Event<T>(long triggerTime, long id, String name, class_234<T> callback) {
	}
}
