/*
 * Writes files into a JUnit temporary directory with AON.write, in binary (true) or text (false)
 * form, and reads them back through AON.read. It checks the four-byte magic header and the refusal
 * of an unexpected root type or a changed header byte. It also checks how the text reader treats
 * empty files and roots that are not compounds.
 */
package dev.calbevel.aon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTest {

  @TempDir Path dir;

  @Test
  void binaryFileRoundTripsBehindTheMagicHeader() throws IOException {
    File file = dir.resolve("doc.aon").toFile();
    DataTag doc = Documents.everyType();
    AON.write(file, doc, true);
    assertArrayEquals(AON.magicHeader(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 4));
    assertEquals(doc, AON.read(file, DataTag.class));
  }

  @Test
  void binaryFileRefusesOtherVersionsAndRootTypes() throws IOException {
    File file = dir.resolve("doc.aon").toFile();
    AON.write(file, Documents.everyType(), true);
    IOException wrongType = assertThrows(IOException.class, () -> AON.read(file, ListTag.class));
    assertTrue(wrongType.getMessage().contains(ListTag.class.getName()));

    byte[] bytes = Files.readAllBytes(file.toPath());
    // Byte 3 of the header is overwritten; the test expects the error to name both the value read,
    // 0xfe, and 0x3.
    bytes[3] = (byte) 0xFE;
    Files.write(file.toPath(), bytes);
    IOException version = assertThrows(IOException.class, () -> AON.read(file, DataTag.class));
    assertTrue(version.getMessage().contains("0xfe"), version.getMessage());
    assertTrue(version.getMessage().contains("0x3"), version.getMessage());
  }

  @Test
  void textFileRoundTrips() throws IOException {
    File file = dir.resolve("doc.txt").toFile();
    DataTag doc = Documents.everyType();
    AON.write(file, doc, false);
    // A text file starts with the brace of the root compound, so it carries no magic header.
    assertEquals('{', Files.readAllBytes(file.toPath())[0]);
    assertEquals(doc, AON.read(file, DataTag.class));
  }

  @Test
  void textFileRootIsCheckedOnlyWhenATypeIsExpected() throws IOException {
    File file = dir.resolve("list.txt").toFile();
    Files.writeString(file.toPath(), "[1, 2]");
    // A null expected class accepts any root, here a list, while expecting DataTag refuses it.
    assertEquals(new ListTag<>(List.of(1, 2)), AON.read(file, null));
    assertThrows(IOException.class, () -> AON.read(file, DataTag.class));

    Files.writeString(file.toPath(), "");
    // An empty text file reads as an empty compound, and Tag.class accepts the plain number 5 as
    // an IntTag.
    assertEquals(new DataTag(), AON.read(file, DataTag.class));
    Files.writeString(file.toPath(), "5");
    assertEquals(new IntTag(5), AON.read(file, Tag.class));
  }
}
