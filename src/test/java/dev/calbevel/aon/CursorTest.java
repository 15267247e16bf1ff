/*
 * Drives AonCursor over bytes produced by AON.writeTag and checks the token sequence for compound,
 * list and primitive roots. It checks that skipValue passes over nested containers and that
 * value() and materialize() rebuild tags. It also checks what depth and keyName report at each
 * step.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calbevel.aon.netty.ByteBufAonInput;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.StringTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CursorTest {

  /**
   * Writes with VarInt encoding and gives the cursor the same named flag that the writer used.
   */
  static AonCursor cursorOver(Tag root, boolean named) throws IOException {
    ByteBuf buf = Unpooled.buffer();
    AON.writeTag(buf, root, named, true);
    return AON.cursor(new ByteBufAonInput(buf), named);
  }

  @Test
  void walksACompoundKeyByKey() throws IOException {
    DataTag doc = new DataTag();
    doc.set("name", "x");
    doc.set("skipped", Map.of("deep", Map.of("deeper", 1)));
    doc.set("last", 5);
    AonCursor cursor = cursorOver(doc, true);

    assertEquals(AonToken.START_COMPOUND, cursor.next());
    // value() is refused while the cursor sits on START_COMPOUND.
    assertThrows(IllegalStateException.class, cursor::value);
    assertEquals(AonToken.KEY, cursor.next());
    assertEquals("name", cursor.keyName());
    // Depth counts the open containers: 1 inside the root compound, 0 after its END_COMPOUND.
    assertEquals(1, cursor.depth());
    assertEquals(new StringTag("x"), cursor.value());
    assertEquals(AonToken.KEY, cursor.next());
    assertEquals("skipped", cursor.keyName());
    // Passes over the nested compound without building it as a tag, so the next token is the
    // following key.
    cursor.skipValue();
    assertEquals(AonToken.KEY, cursor.next());
    assertEquals("last", cursor.keyName());
    assertEquals(new IntTag(5), cursor.value());
    assertEquals(AonToken.END_COMPOUND, cursor.next());
    assertEquals(0, cursor.depth());
    assertEquals(AonToken.END_DOCUMENT, cursor.next());
  }

  @Test
  void materializeBeforeNextReadsTheWholeRoot() throws IOException {
    DataTag doc = Documents.everyType();
    // Calling materialize before any next() returns the whole root as one tag.
    assertEquals(doc, cursorOver(doc, false).materialize());
  }

  @Test
  void primitiveRootIsOneValue() throws IOException {
    // A primitive root yields a single VALUE token, with no start or end token.
    AonCursor cursor = cursorOver(new IntTag(-300), true);
    assertEquals(AonToken.VALUE, cursor.next());
    assertEquals(new IntTag(-300), cursor.value());
    assertEquals(AonToken.END_DOCUMENT, cursor.next());
  }

  @ParameterizedTest
  @CsvSource({"true", "false"})
  void walksAListRootElementByElement(boolean useVarInt) throws IOException {
    // Parsed from text, then written with each VarInt setting. The cursor gets no VarInt flag and
    // is expected to yield the same tokens either way.
    ListTag<?> list = (ListTag<?>) AON.readText("[{x:1},{y:{z:[2,3]}},{w:\"end\"}]");
    ByteBuf buf = Unpooled.buffer();
    AON.writeTag(buf, list, true, useVarInt);
    AonCursor cursor = AON.cursor(new ByteBufAonInput(buf), true);

    assertEquals(AonToken.START_LIST, cursor.next());
    assertEquals(AonToken.VALUE, cursor.next());
    // List elements have no key name.
    assertNull(cursor.keyName());
    assertEquals(AON.readText("{x:1}"), cursor.value());
    assertEquals(AonToken.VALUE, cursor.next());
    cursor.skipValue();
    assertEquals(AonToken.VALUE, cursor.next());
    assertEquals(AON.readText("{w:\"end\"}"), cursor.value());
    assertEquals(AonToken.END_LIST, cursor.next());
    assertEquals(AonToken.END_DOCUMENT, cursor.next());

    // An empty list still yields its START_LIST and END_LIST tokens.
    AonCursor empty = cursorOver(new ListTag<>(), false);
    assertEquals(AonToken.START_LIST, empty.next());
    assertEquals(AonToken.END_LIST, empty.next());
    assertEquals(AonToken.END_DOCUMENT, empty.next());
  }
}
