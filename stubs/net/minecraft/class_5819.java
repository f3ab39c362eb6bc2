// Stand-in for Minecraft's Random (class_5819): the game's random source, backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
	// create()
	static class_5819 method_43047() {
		return new JavaRandom(new java.util.Random());
	}

	void method_43052(long seed);

	int method_43048(int bound);

	float method_43057();

	final class JavaRandom implements class_5819 {
		private final java.util.Random random;

		public JavaRandom(java.util.Random random) {
			this.random = random;
		}

		public void method_43052(long seed) {
			random.setSeed(seed);
		}

		public int method_43048(int bound) {
			return random.nextInt(bound);
		}

		public float method_43057() {
			return random.nextFloat();
		}
	}
}
