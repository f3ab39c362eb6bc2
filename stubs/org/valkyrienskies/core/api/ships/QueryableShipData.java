// Stand-in for Valkyrien Skies core's QueryableShipData: the ships of a ship world, by id.
package org.valkyrienskies.core.api.ships;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryableShipData implements Iterable<ServerShip> {
	private final Map<Long, ServerShip> ships = new LinkedHashMap<>();

	public ServerShip getById(long id) {
		return ships.get(id);
	}

	public void add(ServerShip ship) {
		ships.put(ship.getId(), ship);
	}

	public int size() {
		return ships.size();
	}

	@Override
	public Iterator<ServerShip> iterator() {
		return ships.values().iterator();
	}
}
