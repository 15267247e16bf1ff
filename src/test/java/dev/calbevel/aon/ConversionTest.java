/*
 * Checks that plain Java values handed to DataTag become the expected tags. It also checks that
 * typed getters coerce or fall back to defaults instead of throwing, and that transformers in the
 * static TagRegistry resolve by the closest type. Tag ids must map one-to-one with classes, and a
 * ListTag holds a single element type. Transformers registered here stay in the shared registry
 * for the rest of the run.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.aon.tags.BigDecimalTag;
import dev.calbevel.aon.tags.BigIntegerTag;
import dev.calbevel.aon.tags.BinaryTag;
import dev.calbevel.aon.tags.BooleanTag;
import dev.calbevel.aon.tags.ByteTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.FloatTag;
import dev.calbevel.aon.tags.IntArrayTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongArrayTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.ShortTag;
import dev.calbevel.aon.tags.StringTag;
import dev.calbevel.aon.tags.TemporalTag;
import dev.calbevel.aon.tags.UUIDTag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ConversionTest {

  @Test
  void javaValuesBecomeTagsAndReadBack() {
    UUID uuid = UUID.randomUUID();
    LocalDateTime time = LocalDateTime.of(2001, 2, 3, 4, 5, 6);
    // Key order does not matter, because the result is compared as a map.
    Map<String, Object> map = new HashMap<>();
    map.put("map", Map.of("k", "v"));
    map.put("list", new ArrayList<>(List.of(1, 2)));
    map.put("byte", (byte) 1);
    map.put("short", (short) 2);
    map.put("int", 3);
    map.put("long", 4L);
    map.put("float", 5.5f);
    map.put("double", 6.5);
    map.put("string", "s");
    map.put("boolean", true);
    map.put("bytes", new byte[] {7});
    map.put("ints", new int[] {8});
    map.put("longs", new long[] {9});
    map.put("uuid", uuid);
    map.put("bigInteger", BigInteger.TEN);
    // BigDecimal equality counts the scale, so the expected tag is also built from "1.50" and not
    // "1.5".
    map.put("bigDecimal", new BigDecimal("1.50"));
    map.put("date", LocalDate.of(2001, 2, 3));
    // A java.sql.Timestamp comes out as a TemporalTag holding its LocalDateTime, as the expected
    // entry below shows.
    map.put("timestamp", Timestamp.valueOf(time));
    DataTag doc = new DataTag(map);

    DataTag nested = new DataTag();
    nested.set("k", new StringTag("v"));
    ListTag<IntTag> list = new ListTag<>();
    list.addTag(new IntTag(1));
    list.addTag(new IntTag(2));
    Map<String, Tag> expected = Map.ofEntries(
        Map.entry("map", nested), Map.entry("list", list),
        Map.entry("byte", new ByteTag((byte) 1)), Map.entry("short", new ShortTag((short) 2)),
        Map.entry("int", new IntTag(3)), Map.entry("long", new LongTag(4)),
        Map.entry("float", new FloatTag(5.5f)), Map.entry("double", new DoubleTag(6.5)),
        Map.entry("string", new StringTag("s")), Map.entry("boolean", new BooleanTag(true)),
        Map.entry("bytes", new BinaryTag(new byte[] {7})),
        Map.entry("ints", new IntArrayTag(new int[] {8})),
        Map.entry("longs", new LongArrayTag(new long[] {9})),
        Map.entry("uuid", new UUIDTag(uuid)),
        Map.entry("bigInteger", new BigIntegerTag(BigInteger.TEN)),
        Map.entry("bigDecimal", new BigDecimalTag(new BigDecimal("1.50"))),
        Map.entry("date", new TemporalTag(LocalDate.of(2001, 2, 3))),
        Map.entry("timestamp", new TemporalTag(time)));
    assertEquals(expected, doc.getValue());

    assertEquals(3, doc.getInt("int"));
    // Numeric getters truncate as a cast does, so 6.5 becomes 6.
    assertEquals(6, doc.getInt("double"));
    assertEquals(4L, doc.getLong("long"));
    assertEquals(10L, doc.getLong("bigInteger"));
    assertTrue(doc.getBoolean("boolean"));
    assertEquals("s", doc.getString("string"));
    // A non-numeric or missing key yields 0, a non-boolean yields false and a non-string yields
    // null, none of them throwing.
    assertEquals(0, doc.getInt("string"));
    assertEquals(0L, doc.getLong("missing"));
    assertFalse(doc.getBoolean("int"));
    assertNull(doc.getString("int"));

    // Setting null removes the key.
    doc.set("int", null);
    assertFalse(doc.has("int"));
  }

  interface Shape {}

  record Circle(int radius) implements Shape {}

  @Test
  void registeredTransformersAreUsedAndTheClosestWins() {
    DataTag doc = new DataTag();
    // Circle has no transformer yet, so converting it fails with TagException.
    assertThrows(TagException.class, () -> doc.set("circle", new Circle(2)));

    // Circle has no transformer of its own at this point, so it resolves through its Shape
    // interface.
    TagRegistry.registerTransformer(Shape.class, shape -> new StringTag("shape"));
    doc.set("circle", new Circle(2));
    assertEquals(new StringTag("shape"), doc.getTag("circle"));

    // A closer transformer registered later replaces the one resolved through the interface.
    TagRegistry.registerTransformer(Circle.class, circle -> new IntTag(circle.radius()));
    doc.set("circle", new Circle(2));
    assertEquals(new IntTag(2), doc.getTag("circle"));
    // A second transformer for a class that already has one is refused.
    assertThrows(IllegalArgumentException.class,
        () -> TagRegistry.registerTransformer(Circle.class, circle -> new IntTag(0)));
  }

  @Test
  void tagIdsAreUniqueBothWays() {
    assertEquals(IntTag.class, TagRegistry.getTagFor(11));
    assertEquals(11, TagRegistry.getIdFor(IntTag.class));
    // 128 lies outside the 0 to 127 id range, so nothing is found there, and registering at 128 or
    // -1 fails.
    assertNull(TagRegistry.getTagFor(128));
    assertThrows(TagException.class, () -> TagRegistry.registerTag(128, StringTag.class));
    assertThrows(TagException.class, () -> TagRegistry.registerTag(-1, StringTag.class));
    // The Tag interface itself cannot be registered, and a class that is already registered cannot
    // take a second id.
    assertThrows(TagException.class, () -> TagRegistry.registerTag(1, Tag.class));
    assertThrows(TagException.class, () -> TagRegistry.registerTag(100, DataTag.class));
    // Asking for the id of an unregistered class throws rather than returning a sentinel.
    assertThrows(TagException.class, () -> TagRegistry.getIdFor(Tag.class));
  }

  @Test
  void listRefusesASecondElementType() {
    // List.of(1) gives a ListTag of IntTag, which fixes its element type.
    ListTag<Tag> list = new ListTag<>(List.of(1));
    assertThrows(IllegalArgumentException.class, () -> list.addTag(new LongTag(1)));
    assertThrows(IllegalArgumentException.class, () -> list.addValue("text"));
    // Both refused adds leave the list unchanged.
    assertEquals(1, list.size());
  }
}
