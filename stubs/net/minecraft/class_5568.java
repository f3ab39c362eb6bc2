// Stand-in for Minecraft's EntityLike (class_5568): what the world's entity storage needs from an entity.
package net.minecraft;

import java.util.UUID;
import java.util.stream.Stream;

public interface class_5568 {
	int method_5628();

	UUID method_5667();

	class_2338 method_24515();

	class_238 method_5829();

	Stream<? extends class_5568> method_24204();

	boolean method_31746();
}
