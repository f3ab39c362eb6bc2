// Stand-in for Minecraft's EntityView (class_1924): entity queries.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public interface class_1924 {
	<T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate);

	List<? extends class_1657> method_18456();

	default class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
		class_1657 closest = null;
		double best = -1.0;
		for (class_1657 player : this.method_18456()) {
			// This stub also skips dead players, which vanilla's spectator and creative filters
			// don't check.
			if (player.method_7325() || (ignoreCreative && player.method_7337()) || !player.method_5805()) {
				continue;
			}
			double d = player.method_5649(x, y, z);
			if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (best == -1.0 || d < best)) {
				best = d;
				closest = player;
			}
		}
		return closest;
	}
}
