/*
 * Builds the shared test document and turns a tag into the bytes AON.writeTag produces on a
 * DataOutputStream. Other tests compare other sinks against those bytes or cut them short.
 */
package dev.calbevel.aon;

import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.ListTag;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Documents and byte helpers shared by the tests. */
final class Documents {

  /** A compound holding one value of every tag type, a nested compound and two kinds of list. */
  static DataTag everyType() {
    // Values sit at edges each codec must carry: signed minimums and maximums, a non-ASCII string
    // with quotes and a newline, and a big integer past long range. There are also a leap-day time
    // with nanoseconds and nested maps and lists passed as plain Java collections.
    DataTag doc = new DataTag();
    doc.set("boolean", true);
    doc.set("string", "héllo \"world\"\n");
    doc.set("byte", (byte) -7);
    doc.set("short", (short) 300);
    doc.set("int", -123456);
    doc.set("long", Long.MIN_VALUE);
    doc.set("float", 1.5f);
    doc.set("double", -2.25e300);
    doc.set("bigInteger", new BigInteger("-123456789012345678901234567890"));
    doc.set("bigDecimal", new BigDecimal("3.14159265358979323846"));
    doc.set("binary", new byte[] {0, -1, 127});
    doc.set("ints", new int[] {Integer.MIN_VALUE, 0, 300});
    doc.set("longs", new long[] {Long.MAX_VALUE, -1});
    doc.set("uuid", UUID.fromString("123e4567-e89b-12d3-a456-426614174000"));
    doc.set("temporal", LocalDateTime.of(2024, 2, 29, 23, 59, 58, 123456789));
    doc.set("nested", Map.of("inner", Map.of("deep", "value"), "n", 1));
    doc.set("emptyList", new ListTag<>());
    doc.set("compounds", List.of(Map.of("a", 1), Map.of("b", 2L)));
    doc.set("strings", List.of("x", "y"));
    return doc;
  }

  /** The bytes {@code AON.writeTag(DataOutput, ...)} gives. */
  static byte[] bytes(Tag tag, boolean named, boolean useVarInt) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    AON.writeTag(new DataOutputStream(bytes), tag, named, useVarInt);
    return bytes.toByteArray();
  }

  /** Unnamed VarInt bytes, for static fields. */
  static byte[] bytesUnchecked(Tag tag) {
    // Static field initializers cannot throw checked exceptions, so the IOException is rethrown
    // unchecked; a ByteArrayOutputStream keeps every written byte in memory.
    try {
      return bytes(tag, false, true);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  private Documents() {}
}
