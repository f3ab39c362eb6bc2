// Stand-in for Minecraft's NbtElement (class_2520): one NBT value; type ids as in vanilla (1 byte .. 12 long array).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
	byte END_TYPE = 0;
	byte BYTE_TYPE = 1;
	byte DOUBLE_TYPE = 6;
	byte STRING_TYPE = 8;
	byte COMPOUND_TYPE = 10;
	int NUMBER_TYPE = 99;

	// getType
	byte method_10711();

	// copy (deep)
	class_2520 method_10707();

	// write the payload (no type byte, no name)
	void method_10713(DataOutput out) throws IOException;

	// asString
	default String method_10714() {
		return toString();
	}
}
