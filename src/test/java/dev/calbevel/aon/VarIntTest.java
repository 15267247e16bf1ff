/*
 * Checks VarInt encoding of ints and longs on both a DataOutputStream and a Netty ByteBuf. Both
 * sinks must give identical bytes, each reader must restore the value, and encodings longer than
 * the type needs must be refused.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class VarIntTest {

  /**
   * 128, 16,384, 2,097,152 and 268,435,456 are 2 to the powers 7, 14, 21 and 28, where a value
   * needs one more 7-bit group. Cast to int, Long.MIN_VALUE becomes 0 because its low 32 bits are
   * zero.
   */
  private static final long[] VALUES =
      {0, 127, 128, 300, 16_384, 2_097_152, 268_435_456, Integer.MAX_VALUE, -1, Long.MIN_VALUE};

  private static DataInputStream input(byte[] bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @Test
  void intsRoundTripWithTheSameBytesOnBothSinks() throws IOException {
    for (long wide : VALUES) {
      int value = (int) wide;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      VarInt.writeVarInt(new DataOutputStream(stream), value);
      ByteBuf buf = Unpooled.buffer();
      VarInt.writeVarInt(buf, value);
      assertArrayEquals(stream.toByteArray(), ByteBufUtil.getBytes(buf), "value " + value);
      assertEquals(value, VarInt.readVarInt(input(stream.toByteArray())));
      assertEquals(value, VarInt.readVarInt(buf));
    }
    // 300 is 0b1_0010_1100. Its low seven bits 0x2C plus the continuation bit make 0xAC, then 300
    // >> 7 = 2 ends the value.
    assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, ByteBufUtil.getBytes(varInt(300)));
  }

  private static ByteBuf varInt(int value) {
    ByteBuf buf = Unpooled.buffer();
    VarInt.writeVarInt(buf, value);
    return buf;
  }

  @Test
  void longsRoundTripWithTheSameBytesOnBothSinks() throws IOException {
    for (long value : VALUES) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      VarInt.writeVarLong(new DataOutputStream(stream), value);
      ByteBuf buf = Unpooled.buffer();
      VarInt.writeVarLong(buf, value);
      assertArrayEquals(stream.toByteArray(), ByteBufUtil.getBytes(buf), "value " + value);
      assertEquals(value, VarInt.readVarLong(input(stream.toByteArray())));
      assertEquals(value, VarInt.readVarLong(buf));
    }
  }

  @Test
  void overlongEncodingsAreRefused() {
    // Each -1 byte is 0xFF, with the continuation bit set. Five 7-bit groups already cover an
    // int's 32 bits, so a sixth byte is refused.
    byte[] six = {-1, -1, -1, -1, -1, 1};
    assertThrows(IOException.class, () -> VarInt.readVarInt(input(six)));
    assertThrows(IOException.class, () -> VarInt.readVarInt(Unpooled.wrappedBuffer(six)));
    // Ten groups cover a long's 64 bits, so an eleventh byte is refused.
    byte[] eleven = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1};
    assertThrows(IOException.class, () -> VarInt.readVarLong(input(eleven)));
    assertThrows(IOException.class, () -> VarInt.readVarLong(Unpooled.wrappedBuffer(eleven)));
  }
}
