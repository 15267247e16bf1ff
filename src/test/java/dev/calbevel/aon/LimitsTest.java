/*
 * Reads documents under AonLimits(4, 16, 2), both through AON.readTag on a stream and through an
 * AonCursor over a Netty buffer. The expected messages show 4 as the element limit, 16 as the byte
 * limit and 2 as the depth limit.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.aon.netty.ByteBufAonInput;
import dev.calbevel.aon.tags.BinaryTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.IntArrayTag;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LimitsTest {

  private static final AonLimits SMALL = new AonLimits(4, 16, 2);

  /** Each document is cut after its declared lengths, so reading any payload would hit the end. */
  private static final byte[] BLOB = head(new BinaryTag(new byte[17]), 2);
  /**
   * The two kept bytes are the tag id and a one-byte VarInt length, each past its limit: 17 bytes,
   * 5 ints, and a compound whose content exceeds 16 bytes.
   */
  private static final byte[] ELEMENTS = head(new IntArrayTag(new int[5]), 2);
  private static final byte[] CONTAINER = head(new DataTag(Map.of("s", "x".repeat(20))), 2);
  /**
   * Three nested compounds, one level past the depth of 2, written in full.
   */
  private static final byte[] DEEP =
      Documents.bytesUnchecked(new DataTag(Map.of("a", Map.of("b", Map.of("c", 1)))));

  private static byte[] head(Tag tag, int length) {
    return Arrays.copyOf(Documents.bytesUnchecked(tag), length);
  }

  private static void refused(String expected, Executable read) {
    IOException e = assertThrows(IOException.class, read);
    assertTrue(e.getMessage().contains(expected), e.getMessage());
  }

  private static Tag readTag(byte[] bytes) throws IOException {
    return AON.readTag(new DataInputStream(new ByteArrayInputStream(bytes)), false, null, SMALL);
  }

  private static AonCursor cursor(byte[] bytes) throws IOException {
    return AON.cursor(new ByteBufAonInput(Unpooled.wrappedBuffer(bytes)), false, SMALL);
  }

  @Test
  void readTagRefusesWhatTheLimitsForbid() {
    refused("limit is 16", () -> readTag(BLOB));
    refused("limit is 4", () -> readTag(ELEMENTS));
    refused("limit is 16", () -> readTag(CONTAINER));
    refused("deeper than 2", () -> readTag(DEEP));
  }

  @Test
  void cursorRefusesWhatTheLimitsForbid() {
    // The cursor refuses an oversized compound as soon as next() reads its length, while blobs,
    // arrays and depth are refused only when materialize() reads the value.
    refused("limit is 16", () -> cursor(CONTAINER).next());
    refused("limit is 16", () -> cursor(BLOB).materialize());
    refused("limit is 4", () -> cursor(ELEMENTS).materialize());
    refused("deeper than 2", () -> cursor(DEEP).materialize());
  }
}
