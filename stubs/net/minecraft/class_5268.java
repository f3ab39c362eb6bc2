// Stand-in for Minecraft's ServerWorldProperties (class_5268): the server's level data (time, weather, trader, scheduled events).
package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public interface class_5268 extends class_5269 {
	class_236<MinecraftServer> method_143();

	int method_145();

	void method_147(boolean thundering);

	int method_155();

	void method_164(int rainTime);

	void method_167(int clearWeatherTime);

	void method_173(int thunderTime);

	int method_190();

	int method_18038();

	int method_18039();

	void method_18040(UUID id);

	void method_18041(int delay);

	void method_18042(int chance);

	void method_29034(long time);

	void setTimeOfDay(long timeOfDay);

	UUID method_35506();

	void setDifficulty(class_1267 difficulty);
}
