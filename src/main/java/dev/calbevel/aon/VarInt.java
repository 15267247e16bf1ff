package dev.calbevel.aon;

import io.netty.buffer.ByteBuf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Utility class for reading and writing VarInts
 */
public class VarInt {
	/**
	 * A 32-bit value needs at most five 7-bit groups, since 5 × 7 = 35 ≥ 32.
	 */
	private static final int MAXIMUM_VARINT_SIZE = 5;

	public static int readVarInt(DataInput in) throws IOException {
		int value = 0;
		int position = 0;

		for (int i = 0; i < MAXIMUM_VARINT_SIZE; i++) {
			int currentByte;
			// Rethrow with a clearer message on a premature end of stream.
			try {
				currentByte = in.readUnsignedByte();
			} catch (EOFException e) {
				throw new EOFException("Premature end of stream while reading VarInt");
			}
			// Groups arrive least significant first, and the fifth one is shifted by 28.
			value |= (currentByte & 0x7F) << position;
			position += 7;

			// A clear high bit marks the last byte.
			if ((currentByte & 0x80) == 0) {
				return value;
			}
		}

		// Reached when all five bytes carry the continuation bit.
		throw new IOException("VarInt too big");
	}

	// Fast path for 1-2 byte values; wider values go through writeVarIntFull.
	public static void writeVarInt(DataOutput out, int value) throws IOException {
		// The mask equals ~0x7F, so this holds only for 0..127. Any negative value falls through
		// to the five-byte path.
		if ((value & (0xFFFFFFFF << 7)) == 0) {
			out.writeByte(value);
			return;
		}
		if ((value & (0xFFFFFFFF << 14)) == 0) {
			// Two bytes [b0, b1] packed as one 16-bit big-endian short (b0 high).
			int w = ((value & 0x7F) | 0x80) << 8 | (value >>> 7);
			// For example, 300 has low group 0x2C, which becomes 0xAC with the flag, and 300 >>> 7
			// = 2. So w = 0xAC02 and the bytes are AC 02.
			writeShort(out, w);
			return;
		}
		writeVarIntFull(out, value);
	}

	// Emit a 16-bit value as 2 bytes in big-endian (high byte first).
	private static void writeShort(DataOutput out, int val) throws IOException {
		out.writeByte((val >>> 8) & 0xFF);
		out.writeByte(val & 0xFF);
	}

	// Emit a 24-bit value as 3 bytes in big-endian (high byte first).
	private static void writeMedium(DataOutput out, int val) throws IOException {
		out.writeByte((val >>> 16) & 0xFF);
		writeShort(out, val);
	}

	// Emit a 32-bit value as 4 bytes in big-endian (high byte first).
	private static void writeInt(DataOutput out, int val) throws IOException {
		out.writeByte((val >>> 24) & 0xFF);
		writeMedium(out, val);
	}

	// Full 1-5 byte path. Packs the bytes into an int with b0 as the high byte and emits it high
	// byte first, giving the same byte order as writing b0, b1, ... one after another.
	private static void writeVarIntFull(DataOutput out, int value) throws IOException {
		if ((value & (0xFFFFFFFF << 7)) == 0) {
			out.writeByte(value);
		} else if ((value & (0xFFFFFFFF << 14)) == 0) {
			int w = ((value & 0x7F) | 0x80) << 8 | (value >>> 7);
			writeShort(out, w);
		} else if ((value & (0xFFFFFFFF << 21)) == 0) {
			// b0 in the high byte, b2 in the low => big-endian right out of the packing.
			int w = ((value & 0x7F) | 0x80) << 16 |
					(((value >>> 7) & 0x7F) | 0x80) << 8 | value >>> 14;
			writeMedium(out, w);
		} else if ((value & (0xFFFFFFFF << 28)) == 0) {
			int w = ((value & 0x7F) | 0x80) << 24 |
					(((value >>> 7) & 0x7F) | 0x80) << 16 |
					(((value >>> 14) & 0x7F) | 0x80) << 8 | value >>> 21;
			writeInt(out, w);
		} else {
			// 5 wide is a 4-byte int (b0..b3) then the 28-31-bit spillover byte b4.
			int w = ((value & 0x7F) | 0x80) << 24 |
					(((value >>> 7) & 0x7F) | 0x80) << 16 |
					(((value >>> 14) & 0x7F) | 0x80) << 8 |
					(((value >>> 21) & 0x7F) | 0x80);
			// For example, -1 writes FF FF FF FF and then 0F.
			writeInt(out, w);
			// The top four bits form the fifth byte.
			out.writeByte(value >>> 28);
		}
	}

	public static long readVarLong(DataInput in) throws IOException {
		long value = 0;
		int position = 0;
		long currentByte;
		int maxSize = 64;

		do {
			// readByte sign-extends, but only bit 7 and the low seven bits are used, so the sign
			// never reaches value.
			currentByte = in.readByte();
			value |= (currentByte & 0x7F) << position;

			if ((currentByte & 0x80) == 0) {
				return value;
			}

			// Allows up to ten bytes, at positions 0, 7, ..., 63.
			position += 7;
		} while (position < maxSize);

		throw new IOException("VarLong is too big");
	}

	public static void writeVarLong(DataOutput out, long value) throws IOException {
		while (true) {
			// Values 0..127 take one byte, and a negative long always takes ten.
			if ((value & 0xFFFFFFFFFFFFFF80L) == 0) {
				out.writeByte((int) value);
				return;
			} else {
				out.writeByte((int) (value & 0x7F | 0x80));
				value >>>= 7;
			}
		}
	}

	/**
	 * Read a VarInt encoded int from a {@link ByteBuf}
	 *
	 * @param in The buffer
	 * @return The integer
	 */
	public static int readVarInt(ByteBuf in) throws IOException {
		int value = 0;
		int position = 0;
		byte currentByte;

		for (int i = 0; i < MAXIMUM_VARINT_SIZE; i++) {
			currentByte = in.readByte();
			value |= (currentByte & 0x7F) << position;
			position += 7;

			if ((currentByte & 0x80) == 0) {
				return value;
			}
		}

		throw new IOException("VarInt too big");
	}

	/**
	 * Write a VarInt encoded int to a {@link ByteBuf}
	 *
	 * @param out   The buffer
	 * @param value The integer
	 */
	public static void writeVarInt(ByteBuf out, int value) {
		while (true) {
			// Same encoding as the DataOutput writer, emitted one byte at a time.
			if ((value & 0xFFFFFF80) == 0) {
				out.writeByte(value);
				return;
			}

			out.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
	}

	/**
	 * Read a VarLong encoded long from a {@link ByteBuf}
	 *
	 * @param in The buffer
	 * @return The long
	 */
	public static long readVarLong(ByteBuf in) throws IOException {
		long value = 0;
		int position = 0;
		byte currentByte;
		int maxSize = 64;

		do {
			currentByte = in.readByte();
			// The cast to long comes before the shift, because an int shift would wrap for
			// positions of 32 and up.
			value |= (long) (currentByte & 0x7F) << position;

			if ((currentByte & 0x80) == 0) {
				return value;
			}

			position += 7;
		} while (position < maxSize);

		throw new IOException("VarLong is too big");
	}

	/**
	 * Write a VarLong encoded long to a {@link ByteBuf}
	 *
	 * @param out   The buffer
	 * @param value The long
	 */
	public static void writeVarLong(ByteBuf out, long value) {
		while (true) {
			if ((value & 0xFFFFFFFFFFFFFF80L) == 0) {
				out.writeByte((int) value);
				return;
			}

			out.writeByte((int) (value & 0x7F | 0x80));
			value >>>= 7;
		}
	}
}
