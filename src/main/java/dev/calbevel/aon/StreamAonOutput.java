package dev.calbevel.aon;

import java.io.DataOutput;
import java.io.IOException;

/**
 * {@link DataOutput} adapter for {@link AonOutput}. Writes gather in the caller's scratch array and
 * go through to the {@code DataOutput} when it is full and on {@link #flush()}, so the caller must
 * flush when done. Values are big-endian, as {@code DataOutput} writes them.
 */
public final class StreamAonOutput implements AonOutput {

  private final DataOutput out;
  private final byte[] buffer;
  private int count;

  public StreamAonOutput(DataOutput out, byte[] scratch) {
    this.out = out;
    this.buffer = scratch;
  }

  /** Writes the gathered bytes through to the {@code DataOutput}. */
  public void flush() throws IOException {
    if (count > 0) {
      out.write(buffer, 0, count);
      count = 0;
    }
  }

  /** Makes room for {@code length} more bytes. */
  private void ensure(int length) throws IOException {
    if (count + length > buffer.length) flush();
  }

  @Override
  public void writeByte(int value) throws IOException {
    ensure(1);
    buffer[count++] = (byte) value;
  }

  @Override
  public void writeBoolean(boolean value) throws IOException {
    writeByte(value ? 1 : 0);
  }

  @Override
  public void writeShort(int value) throws IOException {
    writeByte(value >>> 8);
    writeByte(value);
  }

  @Override
  public void writeInt(int value) throws IOException {
    writeShort(value >>> 16);
    writeShort(value);
  }

  @Override
  public void writeLong(long value) throws IOException {
    writeInt((int) (value >>> 32));
    writeInt((int) value);
  }

  @Override
  public void writeFloat(float value) throws IOException {
    writeInt(Float.floatToIntBits(value));
  }

  @Override
  public void writeDouble(double value) throws IOException {
    writeLong(Double.doubleToLongBits(value));
  }

  @Override
  public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
    ensure(length);
    // A run larger than the whole scratch array goes straight through.
    if (length > buffer.length) {
      out.write(bytes, offset, length);
      return;
    }
    System.arraycopy(bytes, offset, buffer, count, length);
    count += length;
  }

  @Override
  public void writeVarInt(int value) throws IOException {
    // 7 bits per byte, low group first, high bit set while more bytes follow.
    while ((value & ~0x7F) != 0) {
      writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    writeByte(value);
  }

  @Override
  public void writeVarLong(long value) throws IOException {
    while ((value & ~0x7FL) != 0L) {
      writeByte((int) ((value & 0x7FL) | 0x80L));
      value >>>= 7;
    }
    writeByte((int) value);
  }
}
