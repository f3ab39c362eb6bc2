// Stand-in for Minecraft's Text (class_2561): a chat component; getString() resolves translation keys in English.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
	// literal
	static class_5250 method_43470(String string) {
		return class_5250.literal(string);
	}

	// translatable(key)
	static class_5250 method_43471(String key) {
		return class_5250.translatable(key, new Object[0]);
	}

	// translatable(key, args)
	static class_5250 method_43469(String key, Object... args) {
		return class_5250.translatable(key, args);
	}

	// of(String)
	static class_2561 method_30163(String string) {
		return class_5250.literal(string == null ? "" : string);
	}

	@Override
	String getString();
}
