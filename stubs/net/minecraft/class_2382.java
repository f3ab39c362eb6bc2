// Stand-in for Minecraft's Vec3i (class_2382): an integer 3D vector with value equality.
package net.minecraft;

public class class_2382 {
	protected int x;
	protected int y;
	protected int z;

	public class_2382(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}

	public double squaredDistanceFromCenter(double px, double py, double pz) {
		double dx = x + 0.5 - px;
		double dy = y + 0.5 - py;
		double dz = z + 0.5 - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	// isWithinDistance(Position, double): squared distance from the centre, strictly less
	public boolean method_19769(class_2374 pos, double distance) {
		return squaredDistanceFromCenter(pos.method_10216(), pos.method_10214(), pos.method_10215()) < distance * distance;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		// Prints [x, y, z], unlike vanilla, which names each coordinate through Guava's
		// toStringHelper.
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
