// Stand-in for Minecraft's WorldProperties (class_5217): read access to a world's level data.
package net.minecraft;

public interface class_5217 {
	int method_215();

	int method_144();

	int method_166();

	float method_30656();

	long method_188();

	long method_217();

	boolean method_203();

	boolean method_156();

	void method_157(boolean raining);

	class_1928 method_146();

	class_1267 method_207();
}
