// Stand-in for Minecraft's PacketByteBuf (class_2540): a netty byte buffer with the game's VarInt encoding.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class class_2540 extends UnpooledHeapByteBuf {
	public class_2540(ByteBuf source) {
		super(UnpooledByteBufAllocator.DEFAULT, Math.max(16, source.readableBytes()), Integer.MAX_VALUE);
		// Copies the readable bytes, so the source buffer is left untouched; Minecraft's
		// PacketByteBuf wraps the source and works on it directly.
		writeBytes(source, source.readerIndex(), source.readableBytes());
	}

	public class_2540 method_10804(int value) {
		while ((value & -128) != 0) {
			writeByte(value & 127 | 128);
			value >>>= 7;
		}
		writeByte(value);
		return this;
	}

	public int method_10816() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) {
				throw new RuntimeException("VarInt too big");
			}
			byte b = readByte();
			value |= (b & 127) << shift;
			if ((b & 128) == 0) {
				return value;
			}
		}
	}
}
