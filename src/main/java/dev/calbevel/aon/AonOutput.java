package dev.calbevel.aon;

import java.io.IOException;

/**
 * Encoding-agnostic binary <em>sink</em>, the output-side mirror of {@link AonInput}.
 *
 * <p>Every method declares {@link IOException}, so a failure to write propagates straight to the
 * caller.
 */
public interface AonOutput {

  void writeByte(int value) throws IOException;

  void writeBoolean(boolean value) throws IOException;

  void writeShort(int value) throws IOException;

  void writeInt(int value) throws IOException;

  void writeLong(long value) throws IOException;

  void writeFloat(float value) throws IOException;

  void writeDouble(double value) throws IOException;

  /** Writes {@code length} bytes of {@code bytes} starting at {@code offset}. */
  void writeBytes(byte[] bytes, int offset, int length) throws IOException;

  /**
   * Whether VarInt or fixed width is used is decided by the caller; the reader must use the same
   * choice.
   */
  void writeVarInt(int value) throws IOException;

  void writeVarLong(long value) throws IOException;
}
