/*
 * Round-trips documents through AON.writeTag on a DataOutputStream and AON.readTag on a
 * DataInputStream, for every pairing of the named and VarInt flags. The cases include every
 * java.time kind and documents of 20,000 bytes or more. It also checks that an unknown tag id, or
 * a container whose declared length disagrees with its content, is refused.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.LongArrayTag;
import dev.calbevel.aon.tags.TemporalTag;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class StreamTest {

  private static <T extends Tag> T read(byte[] bytes, boolean named, Class<T> expected)
      throws IOException {
    return AON.readTag(new DataInputStream(new ByteArrayInputStream(bytes)), named, expected);
  }

  @ParameterizedTest
  @CsvSource({"true,true", "true,false", "false,true", "false,false"})
  void everyTagTypeRoundTrips(boolean named, boolean useVarInt) throws IOException {
    DataTag doc = Documents.everyType();
    assertEquals(doc, read(Documents.bytes(doc, named, useVarInt), named, DataTag.class));
  }

  @Test
  void documentsLargerThanTheScratchBufferRoundTrip() throws IOException {
    // A root array goes through the sink value by value; a root compound as one large run.
    LongArrayTag longs = new LongArrayTag(LongStream.range(0, 3000).toArray());
    // 3000 longs make 24,000 bytes of payload.
    assertEquals(longs, read(Documents.bytes(longs, false, false), false, LongArrayTag.class));
    DataTag doc = new DataTag(Map.of("binary", new byte[20_000]));
    assertEquals(doc, read(Documents.bytes(doc, true, true), true, DataTag.class));
  }

  @ParameterizedTest
  @CsvSource({"true", "false"})
  void everyTemporalKindRoundTrips(boolean useVarInt) throws IOException {
    DataTag doc = new DataTag();
    // Values include a negative epoch second with nanoseconds, a date before 1970, and the last
    // nanosecond before midnight. They also cover offsets of whole and half hours and a zone given
    // by region rather than by offset.
    List<TemporalAccessor> values = List.of(
        Instant.ofEpochSecond(-1_000_000_000L, 5),
        LocalDate.of(1969, 7, 20),
        LocalDateTime.of(2000, 1, 1, 0, 0),
        LocalTime.of(23, 59, 59, 999_999_999),
        OffsetDateTime.of(2020, 5, 6, 7, 8, 9, 10, ZoneOffset.ofHours(-5)),
        OffsetTime.of(12, 0, 0, 0, ZoneOffset.ofHoursMinutes(5, 30)),
        ZonedDateTime.of(2021, 10, 31, 2, 30, 0, 0, ZoneId.of("Europe/Paris")));
    // Keys are the simple class names, so each kind gets its own entry and none overwrites
    // another.
    for (TemporalAccessor value : values) doc.set(value.getClass().getSimpleName(), new TemporalTag(value));
    assertEquals(doc, read(Documents.bytes(doc, false, useVarInt), false, DataTag.class));
  }

  @Test
  void unknownIdIsRefused() {
    // 0x7F is read as the tag id, and the test expects no tag type to accept it.
    assertThrows(IOException.class, () -> read(new byte[] {0x7F, 0}, false, Tag.class));
  }

  @Test
  void containerLengthMustMatchItsContent() throws IOException {
    // {a: 1}: id, length, then the entry; declaring one byte less leaves the entry overrunning.
    byte[] flat = Documents.bytes(new DataTag(Map.of("a", 1)), false, true);
    // The unnamed VarInt layout puts the declared length at index 1, right after the id. A small
    // length takes one byte there, so decrementing it lowers the length by exactly one.
    flat[1]--;
    assertThrows(IOException.class, () -> read(flat, false, DataTag.class));
    // {a: {b: 1}}: the inner length sits after id, length, child id and key; one byte more
    // overruns the outer compound.
    byte[] nested = Documents.bytes(new DataTag(Map.of("a", Map.of("b", 1))), false, true);
    nested[5]++;
    IOException overrun = assertThrows(IOException.class, () -> read(nested, false, DataTag.class));
    // For the nested case the message itself must report the inner compound overrunning its
    // parent.
    assertTrue(overrun.getMessage().contains("overrunning its parent"), overrun.getMessage());
  }
}
