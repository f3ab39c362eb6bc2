// Stand-in for Minecraft's NbtElement (class_2520): one NBT value; type ids as in vanilla (1 byte .. 12 long array).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
	byte END_TYPE = 0;
	byte BYTE_TYPE = 1;
	byte SHORT_TYPE = 2;
	byte INT_TYPE = 3;
	byte LONG_TYPE = 4;
	byte FLOAT_TYPE = 5;
	byte DOUBLE_TYPE = 6;
	byte BYTE_ARRAY_TYPE = 7;
	byte STRING_TYPE = 8;
	byte LIST_TYPE = 9;
	byte COMPOUND_TYPE = 10;
	byte INT_ARRAY_TYPE = 11;
	byte LONG_ARRAY_TYPE = 12;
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
