// Stand-in for Minecraft's Random (class_5819): the game's random source, backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
	// create()
	static class_5819 method_43047() {
		return new JavaRandom(new java.util.Random());
	}

	// create(long seed)
	static class_5819 method_43049(long seed) {
		return new JavaRandom(new java.util.Random(seed));
	}

	void method_43052(long seed);

	int method_43054();

	int method_43048(int bound);

	long method_43055();

	boolean method_43056();

	float method_43057();

	double method_43058();

	double method_43059();

	// nextBetween(min, max), both inclusive
	default int method_39332(int min, int max) {
		return method_43048(max - min + 1) + min;
	}

	final class JavaRandom implements class_5819 {
		private final java.util.Random random;

		public JavaRandom(java.util.Random random) {
			this.random = random;
		}

		public void method_43052(long seed) {
			random.setSeed(seed);
		}

		public int method_43054() {
			return random.nextInt();
		}

		public int method_43048(int bound) {
			return random.nextInt(bound);
		}

		public long method_43055() {
			return random.nextLong();
		}

		public boolean method_43056() {
			return random.nextBoolean();
		}

		public float method_43057() {
			return random.nextFloat();
		}

		public double method_43058() {
			return random.nextDouble();
		}

		public double method_43059() {
			return random.nextGaussian();
		}
	}
}
