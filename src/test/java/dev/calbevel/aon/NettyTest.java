/*
 * Checks that writing to a Netty ByteBuf, directly or through ByteBufAonOutput, yields exactly the
 * bytes of the DataOutputStream writer for the same flags. Reading those bytes back must give an
 * equal document.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calbevel.aon.netty.ByteBufAonInput;
import dev.calbevel.aon.netty.ByteBufAonOutput;
import dev.calbevel.aon.tags.DataTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class NettyTest {

  @Test
  void byteBufRoundTripsWithTheStreamBytes() throws IOException {
    DataTag doc = Documents.everyType();
    ByteBuf buf = Unpooled.buffer();
    AON.writeTag(buf, doc, true, true);
    assertArrayEquals(Documents.bytes(doc, true, true), ByteBufUtil.getBytes(buf));
    assertEquals(doc, AON.readTag(buf, true, DataTag.class));
    // Zero readable bytes left shows the reader consumed the whole document and nothing past it.
    assertEquals(0, buf.readableBytes());
  }

  @Test
  void aonOutputAndInputRoundTripWithTheStreamBytes() throws IOException {
    DataTag doc = Documents.everyType();
    ByteBuf buf = Unpooled.buffer();
    // Unnamed and without VarInts, the opposite flags from the first test.
    AON.writeTag(new ByteBufAonOutput(buf), doc, false, false);
    assertArrayEquals(Documents.bytes(doc, false, false), ByteBufUtil.getBytes(buf));
    assertEquals(doc, AON.readTag(new ByteBufAonInput(buf), false, DataTag.class));
    assertEquals(0, buf.readableBytes());
  }
}
