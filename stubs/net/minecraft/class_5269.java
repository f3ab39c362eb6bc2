// Stand-in for Minecraft's MutableWorldProperties (class_5269): level data with a settable spawn point.
package net.minecraft;

public interface class_5269 extends class_5217 {
	void setSpawnPos(class_2338 pos, float angle);
}
