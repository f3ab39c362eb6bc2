// Stand-in for Minecraft's NbtIo (class_2507): reads and writes gzip-compressed NBT files in vanilla's binary layout.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
	private static final int MAX_DEPTH = 512;

	private class_2507() {
	}

	public static class_2487 method_30613(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return method_10629(in);
		}
	}

	// readCompressed(InputStream)
	public static class_2487 method_10629(InputStream stream) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			return method_10627(in);
		}
	}

	public static void method_30614(class_2487 nbt, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			method_10634(nbt, out);
		}
	}

	// writeCompressed(NbtCompound, OutputStream)
	public static void method_10634(class_2487 nbt, OutputStream stream) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
			method_10628(nbt, out);
		}
	}

	// write(NbtCompound, DataOutput): root tag as type byte, empty name, payload
	public static void method_10628(class_2487 nbt, DataOutput out) throws IOException {
		out.writeByte(nbt.method_10711());
		out.writeUTF("");
		nbt.method_10713(out);
	}

	// read(DataInput): the root must be a named compound
	public static class_2487 method_10627(DataInput in) throws IOException {
		byte type = in.readByte();
		if (type != class_2520.COMPOUND_TYPE) {
			throw new IOException("Root tag must be a named compound tag");
		}
		in.readUTF();
		return (class_2487) readPayload(type, in, 0);
	}

	private static class_2520 readPayload(byte type, DataInput in, int depth) throws IOException {
		if (depth > MAX_DEPTH) {
			throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
		}
		// Type 7, the byte array, has no case in this stub and ends in the unknown-type error,
		// while Minecraft reads it.
		switch (type) {
			case 1: return class_2481.method_23233(in.readByte());
			case 2: return class_2516.method_23254(in.readShort());
			case 3: return class_2497.method_23247(in.readInt());
			case 4: return class_2503.method_23251(in.readLong());
			case 5: return class_2494.method_23244(in.readFloat());
			case 6: return class_2489.method_23241(in.readDouble());
			case 8: return class_2519.method_23256(in.readUTF());
			case 9: {
				byte elementType = in.readByte();
				int size = in.readInt();
				if (elementType == 0 && size > 0) {
					throw new IOException("Missing type on ListTag");
				}
				class_2499 list = new class_2499();
				for (int i = 0; i < size; i++) {
					list.add(readPayload(elementType, in, depth + 1));
				}
				return list;
			}
			case 10: {
				class_2487 compound = new class_2487();
				byte t;
				while ((t = in.readByte()) != 0) {
					String name = in.readUTF();
					compound.method_10566(name, readPayload(t, in, depth + 1));
				}
				return compound;
			}
			case 11: {
				int[] a = new int[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readInt();
				return new class_2495(a);
			}
			case 12: {
				long[] a = new long[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readLong();
				return new class_2501(a);
			}
			default: throw new IOException("Unknown NBT tag type " + type);
		}
	}
}
