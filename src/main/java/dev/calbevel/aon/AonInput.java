package dev.calbevel.aon;

import java.io.IOException;

/**
 * Encoding-agnostic binary <em>source</em>, the input-side mirror of {@link AonOutput}.
 *
 * <p>{@link #position()} and {@link #remainingOrUnknown()} let readers check declared lengths
 * against what the input holds before anything is allocated.
 */
public interface AonInput {

  byte readByte() throws IOException;

  int readUnsignedByte() throws IOException;

  boolean readBoolean() throws IOException;

  short readShort() throws IOException;

  int readInt() throws IOException;

  long readLong() throws IOException;

  float readFloat() throws IOException;

  double readDouble() throws IOException;

  /** Fills {@code bytes} completely. */
  void readFully(byte[] bytes) throws IOException;

  int readVarInt() throws IOException;

  long readVarLong() throws IOException;

  void skipBytes(int length) throws IOException;

  /** The number of bytes consumed so far. */
  long position();

  /** The number of bytes left, or {@code -1} when the input cannot tell. */
  long remainingOrUnknown();
}
