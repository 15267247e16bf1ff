/*
 * Builds a DataTag from plain Java values and writes it to a binary temp file, a text temp file
 * and a Netty ByteBuf. It prints whether each read-back equals the original.
 */
import dev.calbevel.aon.AON;
import dev.calbevel.aon.tags.DataTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Builds a document from plain Java values and round-trips it through a file and a ByteBuf. */
public class Example {
  public static void main(String[] args) throws Exception {
    // Values are plain Java types, and the DataTag constructor converts each one to its tag form.
    Map<String, Object> player = new LinkedHashMap<>();
    player.put("name", "Ada");
    player.put("level", 42);
    player.put("scores", List.of(1.5, 2.25, 3.0));
    player.put("joined", LocalDateTime.of(2024, 3, 14, 15, 9, 26));
    player.put("id", UUID.fromString("123e4567-e89b-12d3-a456-426614174000"));
    player.put("avatar", "AON".getBytes(StandardCharsets.UTF_8));
    DataTag document = new DataTag(player);

    File binary = File.createTempFile("example", ".aon");
    File text = File.createTempFile("example", ".txt");
    binary.deleteOnExit();
    text.deleteOnExit();
    // The third argument is set for the binary file and clear for the text file.
    AON.write(binary, document, true);
    AON.write(text, document, false);

    System.out.println(AON.writeText(document, true));
    System.out.println("binary file round trip: " + document.equals(AON.read(binary, DataTag.class)));
    System.out.println("text file round trip: " + document.equals(AON.read(text, DataTag.class)));

    ByteBuf buffer = Unpooled.buffer();
    // Written unnamed and with VarInt encoding, so the read below passes the same unnamed flag.
    AON.writeTag(buffer, document, false, true);
    System.out.println("ByteBuf round trip: " + document.equals(AON.readTag(buffer, false, DataTag.class)));
    // Unpooled buffers are reference counted, so the buffer is released once it has been read
    // back.
    buffer.release();
  }
}
