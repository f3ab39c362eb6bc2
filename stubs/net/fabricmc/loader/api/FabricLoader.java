// Stand-in for Fabric Loader's FabricLoader: answers from the mods the stand-in loader found (standin.loader.Loader).
package net.fabricmc.loader.api;

import java.util.Optional;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return standin.loader.Loader.INSTANCE;
	}

	boolean isModLoaded(String id);

	Optional<ModContainer> getModContainer(String id);
}
