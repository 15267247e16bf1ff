/*
 * Wraps a java.io.DataInput as an AonInput and keeps its own running count of consumed bytes, so
 * position() is exact. VarInts and VarLongs are decoded here one byte at a time through
 * readUnsignedByte, which keeps the count right. A stream cannot tell how much input is left, so
 * remainingOrUnknown reports -1, and length checks cannot compare a declared length with the
 * remaining input.
 */
package dev.calbevel.aon;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * {@link DataInput} adapter for {@link AonInput}. It counts the bytes it consumes itself, since a
 * {@code DataInput} has no position; how many bytes remain is unknown.
 */
public final class StreamAonInput implements AonInput {

  private final DataInput in;
  /**
   * Bytes consumed so far. Each method adds to it only after the underlying read returns, so a
   * read that throws adds nothing.
   */
  private long position;

  public StreamAonInput(DataInput in) {
    this.in = in;
  }

  @Override
  public byte readByte() throws IOException {
    byte value = in.readByte();
    position++;
    return value;
  }

  @Override
  public int readUnsignedByte() throws IOException {
    int value = in.readUnsignedByte();
    position++;
    return value;
  }

  @Override
  public boolean readBoolean() throws IOException {
    boolean value = in.readBoolean();
    position++;
    return value;
  }

  @Override
  public short readShort() throws IOException {
    short value = in.readShort();
    position += Short.BYTES;
    return value;
  }

  @Override
  public int readInt() throws IOException {
    int value = in.readInt();
    position += Integer.BYTES;
    return value;
  }

  @Override
  public long readLong() throws IOException {
    long value = in.readLong();
    position += Long.BYTES;
    return value;
  }

  @Override
  public float readFloat() throws IOException {
    float value = in.readFloat();
    position += Float.BYTES;
    return value;
  }

  @Override
  public double readDouble() throws IOException {
    double value = in.readDouble();
    position += Double.BYTES;
    return value;
  }

  @Override
  public void readFully(byte[] bytes) throws IOException {
    in.readFully(bytes);
    position += bytes.length;
  }

  /** Decoded as {@link VarInt#readVarInt(DataInput)} does: at most five 7-bit groups, low first. */
  @Override
  public int readVarInt() throws IOException {
    int value = 0;
    // Shifts 0, 7, ..., 28 allow five bytes, and the bits of the fifth byte above its low four
    // fall off the int. Example: bytes 0xAC 0x02 give 0x2C | 2 << 7 = 44 + 256 = 300.
    for (int shift = 0; shift < 35; shift += 7) {
      int current = readUnsignedByte();
      value |= (current & 0x7F) << shift;
      if ((current & 0x80) == 0) return value;
    }
    throw new IOException("VarInt too big");
  }

  /** Decoded as {@link VarInt#readVarLong(DataInput)} does: at most ten 7-bit groups. */
  @Override
  public long readVarLong() throws IOException {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      int current = readUnsignedByte();
      // The cast to long comes before the shift, since an int shift would lose the groups at shift
      // 35 and above. Shifts 0 to 63 allow ten bytes.
      value |= (long) (current & 0x7F) << shift;
      if ((current & 0x80) == 0) return value;
    }
    throw new IOException("VarLong is too big");
  }

  @Override
  public void skipBytes(int length) throws IOException {
    int skipped = in.skipBytes(length);
    // Adds only what was actually skipped before throwing, so position stays exact after a short
    // skip.
    position += skipped;
    if (skipped < length) throw new EOFException("Skipped %d of %d bytes".formatted(skipped, length));
  }

  @Override
  public long position() {
    return position;
  }

  @Override
  public long remainingOrUnknown() {
    return -1;
  }
}
