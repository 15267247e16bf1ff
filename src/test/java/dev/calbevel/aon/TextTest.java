/*
 * Round-trips documents through AON.writeText and AON.readText, in pretty and compact form and
 * with comments supplied per entry path. It also checks the line and column a TextParseException
 * reports.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.textual.TextParseException;

import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TextTest {

  @ParameterizedTest
  @CsvSource({"true", "false"})
  void everyTagTypeRoundTrips(boolean pretty) throws IOException {
    DataTag doc = Documents.everyType();
    assertEquals(doc, AON.readText(AON.writeText(doc, pretty)));
  }

  @Test
  void commentsArePrintedAboveTheirEntryAndReadBack() throws IOException {
    DataTag doc = Documents.everyType();
    // The callback gets each entry's key path and returns null for entries without a comment; only
    // nested.n gets two lines.
    String text = AON.writeText(doc, path -> path.equals(List.of("nested", "n"))
        ? List.of("first line", "second line") : null);
    assertTrue(text.contains("    // first line\n    // second line\n    n: 1"), text);
    // Counting the '//' markers shows no other comment lines are printed.
    assertEquals(2, text.split("//", -1).length - 1);
    assertEquals(doc, AON.readText(text));
  }

  @Test
  void malformedTextReportsWhereItFailed() {
    TextParseException unterminated =
        assertThrows(TextParseException.class, () -> AON.readText("{\n  a: 1\n"));
    assertEquals(3, unterminated.getLine());
    assertEquals(1, unterminated.getColumn());

    TextParseException mixed =
        assertThrows(TextParseException.class, () -> AON.readText("[1, \"a\"]"));
    assertEquals(1, mixed.getLine());
    // Counting from 1, column 8 is the closing bracket just after the string that follows an int.
    assertEquals(8, mixed.getColumn());
  }
}
