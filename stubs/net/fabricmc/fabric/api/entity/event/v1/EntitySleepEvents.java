// Stand-in for Fabric API's EntitySleepEvents: ALLOW_RESETTING_TIME is asked before the night is skipped by sleeping players.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1657;

public final class EntitySleepEvents {
	/** Every listener must allow it; the first that returns false prevents the time reset. */
	public static final Event<AllowResettingTime> ALLOW_RESETTING_TIME = new Event<>(listeners -> player -> {
		for (AllowResettingTime listener : listeners) {
			if (!listener.allowResettingTime(player)) {
				return false;
			}
		}
		return true;
	});

	private EntitySleepEvents() {
	}

	@FunctionalInterface
	public interface AllowResettingTime {
		boolean allowResettingTime(class_1657 player);
	}
}
