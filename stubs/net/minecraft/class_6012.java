// Stand-in for Minecraft's Pool (class_6012): a weighted list that picks one entry at random.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

public class class_6012<E> {
	private final List<E> entries;
	private final int[] weights;
	private final int totalWeight;

	private class_6012(List<? extends E> entries, ToIntFunction<? super E> weightOf) {
		this.entries = List.copyOf(entries);
		this.weights = new int[this.entries.size()];
		int total = 0;
		for (int i = 0; i < weights.length; i++) {
			weights[i] = Math.max(0, weightOf.applyAsInt(this.entries.get(i)));
			total += weights[i];
		}
		this.totalWeight = total;
	}

	// Pool.of for the stand-in: entries with their weight
	public static <E> class_6012<E> of(List<? extends E> entries, ToIntFunction<? super E> weightOf) {
		return new class_6012<>(entries, weightOf);
	}

	public static <E> class_6012<E> empty() {
		return new class_6012<>(new ArrayList<E>(), e -> 0);
	}

	// getOrEmpty(Random): weighted pick, empty when the total weight is zero
	public Optional<E> method_34992(class_5819 random) {
		if (totalWeight <= 0) {
			return Optional.empty();
		}
		int r = random.method_43048(totalWeight);
		for (int i = 0; i < weights.length; i++) {
			r -= weights[i];
			if (r < 0) {
				return Optional.of(entries.get(i));
			}
		}
		return Optional.empty();
	}
}
