package dev.calbevel.aon;

import dev.calbevel.aon.netty.ByteBufAonInput;
import dev.calbevel.aon.netty.ByteBufAonOutput;
import dev.calbevel.aon.textual.TextAonReader;
import dev.calbevel.aon.textual.TextAonWriter;

import io.netty.buffer.ByteBuf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

public class AON {

  /**
   * Version of the AON binary wire format this build produces and reads. The last header byte of a
   * binary document must be exactly this version, otherwise {@link #read} refuses the document.
   */
  public static final int FORMAT_VERSION = 3;

  /** The four magic bytes opening every binary document: the tag {@code "AON"} plus the version. */
  private static final byte[] MAGIC = {'A', 'O', 'N', (byte) FORMAT_VERSION};

  /** Returns a copy of the magic header a binary document leads with. */
  public static byte[] magicHeader() {
    return MAGIC.clone();
  }

  /**
   * Loads an {@code AON} {@code file} as the expected {@code Tag} {@code type}.
   *
   * @see #read(InputStream, Class)
   */
  public static <T extends Tag> T read(File file, Class<T> expected) throws IOException {
    try (FileInputStream fis = new FileInputStream(file)) {
      return read(fis, expected);
    }
  }

  /**
   * Reads a document from {@code is} as the expected {@code Tag} {@code type} of {@code T}.
   *
   * <p>A stream opening with the binary magic header is decoded as a binary document; anything
   * else is parsed as UTF-8 text. To accept any type, provide {@link Tag}.
   *
   * @param is the stream to read.
   * @param expected the expected {@code Tag} type, or {@code null} to disable checking.
   * @param <T> the tag type.
   * @return the loaded {@code Tag}.
   * @throws IOException if an I/O error occurred or the root is not the expected {@code type}.
   */
  public static <T extends Tag> T read(InputStream is, Class<T> expected) throws IOException {
    return read(is, expected, AonLimits.DEFAULT);
  }

  /** Reads a document with explicit bounds for the binary form. */
  public static <T extends Tag> T read(InputStream is, Class<T> expected, AonLimits limits)
      throws IOException {
    // mark/reset needs a stream that supports marking; the BufferedInputStream wrapper lets the
    // header bytes be rewound for the text path.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }
    // Read the full four-byte header first: only the complete magic can say whether this is a
    // binary document. Anything that is not the magic is treated as text.
    is.mark(MAGIC.length);
    // readNBytes returns fewer than four bytes at end of stream, so an input shorter than the
    // magic (even empty) always falls through to text parsing.
    byte[] header = is.readNBytes(MAGIC.length);
    // Only the first three bytes decide the form: any input starting with "AON" is treated as
    // binary and never as text, so a text document cannot begin with those three characters.
    if (header.length == MAGIC.length
        && header[0] == MAGIC[0]
        && header[1] == MAGIC[1]
        && header[2] == MAGIC[2]) {
      // Only the exact format version of this build is accepted.
      if (header[3] != FORMAT_VERSION) {
        // The version byte is masked with 0xff so a high byte prints as e.g. "ff" rather than a
        // sign-extended "ffffffff".
        throw new IOException(
            "Unsupported AON format version 0x%s, this build reads 0x%s"
                .formatted(
                    Integer.toHexString(header[3] & 0xff), Integer.toHexString(FORMAT_VERSION)));
      }
      // Binary files are read as named, matching write(File, ...), which always emits an (empty)
      // name after the id byte.
      return readTag(new DataInputStream(is), true, expected, limits);
    }
    // Rewinds to before the header so the text parser sees the document from its first byte.
    is.reset();
    Tag tag = readText(new String(is.readAllBytes(), StandardCharsets.UTF_8));
    // With no expected type, the root is returned as whatever tag the text held.
    if (expected == null) return (T) tag;
    if (!expected.isInstance(tag))
      throw new IOException(
          "Expected %s but the text document held %s"
              .formatted(expected.getName(), tag.getClass().getName()));
    return expected.cast(tag);
  }

  /** Writes {@code tag} to {@code file}: binary with the magic header, or the text form. */
  public static void write(File file, Tag tag, boolean binary) throws IOException {
    // Closing the buffered stream flushes it; the DataOutputStream is never closed itself and only
    // writes through to it.
    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(file))) {
      if (binary) {
        fos.write(MAGIC); // "AON" + format version
        // File output is always named and VarInt-encoded.
        writeTag(new DataOutputStream(fos), tag, true, true);
      } else {
        fos.write(writeText(tag, true).getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  /** Parses a text document (see {@link TextAonReader}). */
  public static Tag readText(String text) throws IOException {
    return TextAonReader.read(text);
  }

  /** Prints the text form; {@code pretty} selects the indented layout ({@link TextAonWriter}). */
  public static String writeText(Tag tag, boolean pretty) {
    return pretty ? TextAonWriter.write(tag) : TextAonWriter.writeCompact(tag);
  }

  /** Prints the text form, with comments supplied by {@code comments}. */
  public static String writeText(Tag tag, Function<List<String>, List<String>> comments) {
    return TextAonWriter.write(tag, comments);
  }

  /**
   * Runs before any payload is decoded, so an unknown id or a wrong root type fails after reading
   * only the id byte.
   */
  private static void checkExpected(int id, Class<? extends Tag> expected) throws IOException {
    Class<? extends Tag> actual = TagRegistry.getTagFor(id);
    if (actual == null)
      throw new IOException("Unknown tag id 0x%s".formatted(Integer.toHexString(id)));
    if (expected != null && !expected.isAssignableFrom(actual))
      throw new IOException(
          "Expected tag type %s but got %s".formatted(expected.getName(), actual.getName()));
  }

  /**
   * Reads a tagged value from {@code input}, checking its id against {@code expected} before the
   * payload is decoded.
   */
  public static <T extends Tag> T readTag(DataInput input, boolean named, Class<T> expected)
      throws IOException {
    return readTag(input, named, expected, AonLimits.DEFAULT);
  }

  public static <T extends Tag> T readTag(
      DataInput input, boolean named, Class<T> expected, AonLimits limits) throws IOException {
    // The id byte's high bit flags VarInt encoding and the low seven bits are the tag id (0 to
    // 127); e.g. 0x8B means VarInt, id 11.
    int idRaw = input.readUnsignedByte();
    boolean useVarInt = (idRaw & 0x80) != 0;
    int id = idRaw & 0x7F;
    checkExpected(id, expected);
    if (named) {
      int nameLength = VarInt.readVarInt(input);
      // The name is skipped and discarded; only its length is decoded.
      input.skipBytes(nameLength);
    }
    return (T) new AonReader(new StreamAonInput(input), useVarInt, limits).readTag(id);
  }

  /** Writes a complete tagged value to {@code output}. */
  public static void writeTag(DataOutput output, Tag tag, boolean named, boolean useVarInt)
      throws IOException {
    int id = tag.getId();
    // Sets the VarInt flag that readTag strips off again; e.g. id 11 becomes 0x8B.
    if (useVarInt) id |= 0x80;
    output.writeByte(id);
    // The name is always written empty: a length of 0 and no bytes.
    if (named) VarInt.writeVarInt(output, 0);
    // The scratch buffer is per thread, reused across calls on that thread instead of allocated
    // per write.
    StreamAonOutput sink = new StreamAonOutput(output, scratchBuffer());
    tag.accept(new AonWriter(sink, useVarInt));
    // Pushes whatever the sink buffered to output before returning.
    sink.flush();
  }

  public static void writeTag(AonOutput output, Tag tag, boolean named, boolean useVarInt)
      throws IOException {
    int id = tag.getId();
    if (useVarInt) id |= 0x80;
    output.writeByte(id);
    if (named) output.writeVarInt(0);
    // Unlike the DataOutput variant, nothing here is flushed; the caller owns output.
    tag.accept(new AonWriter(output, useVarInt));
  }

  /** Opens a bounded event cursor over a binary document in {@code input}. */
  public static AonCursor cursor(AonInput input, boolean named) throws IOException {
    return cursor(input, named, AonLimits.DEFAULT);
  }

  public static AonCursor cursor(AonInput input, boolean named, AonLimits limits)
      throws IOException {
    return new AonCursor(input, named, limits);
  }

  /** Reads a tagged value from an {@link AonInput}. */
  public static <T extends Tag> T readTag(AonInput input, boolean named, Class<T> expected)
      throws IOException {
    return readTag(input, named, expected, AonLimits.DEFAULT);
  }

  public static <T extends Tag> T readTag(
      AonInput input, boolean named, Class<T> expected, AonLimits limits) throws IOException {
    int idRaw = input.readUnsignedByte();
    boolean useVarInt = (idRaw & 0x80) != 0;
    int id = idRaw & 0x7F;
    checkExpected(id, expected);
    if (named) input.skipBytes(input.readVarInt());
    return (T) new AonReader(input, useVarInt, limits).readTag(id);
  }

  /** Reads a tagged value directly from a {@link ByteBuf}. */
  public static <T extends Tag> T readTag(ByteBuf input, boolean named, Class<T> expected)
      throws IOException {
    return readTag(input, named, expected, AonLimits.DEFAULT);
  }

  public static <T extends Tag> T readTag(
      ByteBuf input, boolean named, Class<T> expected, AonLimits limits)
      throws IOException {
    int idRaw = input.readUnsignedByte();
    boolean useVarInt = (idRaw & 0x80) != 0;
    int id = idRaw & 0x7F;
    checkExpected(id, expected);
    if (named) {
      int nameLength = VarInt.readVarInt(input);
      input.skipBytes(nameLength);
    }
    return (T)
        new AonReader(new ByteBufAonInput(input), useVarInt, limits)
            .readTag(id);
  }

  /** Writes a complete tagged value directly into {@code output}. */
  public static void writeTag(
      ByteBuf output, Tag tag, boolean named, boolean useVarInt) throws IOException {
    int id = tag.getId();
    if (useVarInt) id |= 0x80;
    output.writeByte(id);
    if (named) VarInt.writeVarInt(output, 0);
    tag.accept(new AonWriter(new ByteBufAonOutput(output), useVarInt));
  }

  /**
   * 8 KiB per thread, held for the thread's lifetime.
   */
  private static final int SCRATCH_SIZE = 8192;

  private static final ThreadLocal<byte[]> SCRATCH = ThreadLocal.withInitial(() -> new byte[SCRATCH_SIZE]);

  private static byte[] scratchBuffer() {
    return SCRATCH.get();
  }
}
