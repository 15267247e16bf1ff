package dev.calbevel.aon;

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

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Encoding-agnostic counterpart of {@link AonWriter}, reconstructing {@link Tag}s from an
 * {@link AonInput}.
 *
 * <p>The {@code useVarInt} flag selects whether ints, longs and lengths are read as
 * {@code VarInt}s or at fixed width. Declared lengths and counts are checked against the
 * {@link AonLimits} before anything is allocated, and every container must end exactly at its
 * declared byte length without overrunning its parent.
 */
public class AonReader {

  private final AonInput in;
  private final boolean useVarInt;
  private final AonLimits limits;
  /** Current container nesting; compared against {@link AonLimits#maxDepth()}. */
  private int depth;
  /** End offset of the innermost open container; a nested container may not overrun it. */
  private long enclosingEnd = Long.MAX_VALUE;

  /**
   * Reads a container's byte length and turns it into an absolute end offset; at the root
   * enclosingEnd is Long.MAX_VALUE, so only the limits bound it.
   */
  private long openContainer() throws IOException {
    int declared = in.readVarInt();
    limits.checkBlob(declared, in.remainingOrUnknown());
    long end = in.position() + declared;
    if (end > enclosingEnd)
      throw new IOException(
          "Container declares %d bytes, overrunning its parent by %d"
              .formatted(declared, end - enclosingEnd));
    return end;
  }

  /** Caps default to {@link AonLimits#DEFAULT}. */
  public AonReader(AonInput in, boolean useVarInt) {
    this(in, useVarInt, AonLimits.DEFAULT);
  }

  public AonReader(AonInput in, boolean useVarInt, AonLimits limits) {
    this.in = in;
    this.useVarInt = useVarInt;
    this.limits = limits;
  }

  /**
   * The useVarInt flag also governs lengths and counts read through this, so writer and reader
   * must agree on it.
   */
  private int readInt() throws IOException {
    return useVarInt ? in.readVarInt() : in.readInt();
  }

  private long readLong() throws IOException {
    return useVarInt ? in.readVarLong() : in.readLong();
  }

  /** Reads the payload of a tag whose id is {@code id}. */
  public Tag readTag(int id) throws IOException {
    return switch (id) {
      case ByteTag.ID -> new ByteTag(in.readByte());
      case ShortTag.ID -> new ShortTag(in.readShort());
      case IntTag.ID -> new IntTag(readInt());
      case LongTag.ID -> new LongTag(readLong());
      case FloatTag.ID -> new FloatTag(in.readFloat());
      case DoubleTag.ID -> new DoubleTag(in.readDouble());
      case StringTag.ID -> new StringTag(AonStrings.read(in, limits));
      case ListTag.ID -> readListTag();
      case DataTag.ID -> readDataTag();
      case BooleanTag.ID -> new BooleanTag(in.readBoolean());
      case BinaryTag.ID -> {
        int length = readInt();
        limits.checkBlob(length, in.remainingOrUnknown());
        var bytes = new byte[length];
        in.readFully(bytes);
        yield new BinaryTag(bytes);
      }
      case IntArrayTag.ID -> {
        int intLen = readInt();
        // The minimum wire size is 1 byte per element for VarInt, 4 for fixed width; e.g. 1000
        // fixed-width ints need at least 4000 remaining bytes.
        limits.checkElements(intLen, Integer.BYTES, useVarInt ? 1 : Integer.BYTES, in.remainingOrUnknown());
        var ints = new int[intLen];
        for (int i = 0; i < intLen; i++) ints[i] = readInt();
        yield new IntArrayTag(ints);
      }
      case LongArrayTag.ID -> {
        int longLen = readInt();
        limits.checkElements(longLen, Long.BYTES, useVarInt ? 1 : Long.BYTES, in.remainingOrUnknown());
        var longs = new long[longLen];
        for (int i = 0; i < longLen; i++) longs[i] = readLong();
        yield new LongArrayTag(longs);
      }
      case BigIntegerTag.ID -> {
        int biLen = readInt();
        limits.checkBlob(biLen, in.remainingOrUnknown());
        var biBytes = new byte[biLen];
        in.readFully(biBytes);
        // The bytes are a big-endian two's-complement magnitude; a zero length makes BigInteger
        // throw NumberFormatException.
        yield new BigIntegerTag(new BigInteger(biBytes));
      }
      case BigDecimalTag.ID -> {
        int bdLen = readInt();
        // Wire order is length, scale, then magnitude bytes; the scale is read before the length
        // is checked.
        int scale = readInt();
        limits.checkBlob(bdLen, in.remainingOrUnknown());
        var bdBytes = new byte[bdLen];
        in.readFully(bdBytes);
        yield new BigDecimalTag(new BigDecimal(new BigInteger(bdBytes), scale));
      }
      // UUIDs are always two fixed 8-byte longs, whatever useVarInt says.
      case UUIDTag.ID -> new UUIDTag(new UUID(in.readLong(), in.readLong()));
      case TemporalTag.ID -> TemporalTag.readTemporal(in, useVarInt, limits);
      // Unknown ids throw IllegalArgumentException, not IOException.
      default -> throw new IllegalArgumentException("Unknown tag id: " + id);
    };
  }

  private DataTag readDataTag() throws IOException {
    // The parent's end is saved and restored so siblings after this compound are bounded by the
    // parent again.
    long previousEnd = enclosingEnd;
    try {
      // The depth is raised before the check and lowered in finally, so it is restored even when
      // the check or decoding fails.
      limits.checkDepth(++depth);
      long endAt = openContainer();
      enclosingEnd = endAt;
      var tag = new DataTag();
      // A child may read past endAt; the exact-position check below then refuses the compound.
      while (in.position() < endAt) {
        int childId = in.readByte();
        var key = AonStrings.read(in, limits);
        tag.set(key, readTag(childId));
      }
      if (in.position() != endAt)
        throw new IOException("Compound overran its declared length by %d bytes"
            .formatted(in.position() - endAt));
      return tag;
    } finally {
      enclosingEnd = previousEnd;
      depth--;
    }
  }

  /** An empty list must carry no payload past its element id and size. */
  private ListTag<?> readListTag() throws IOException {
    long previousEnd = enclosingEnd;
    try {
      limits.checkDepth(++depth);
      long endAt = openContainer();
      enclosingEnd = endAt;
      int elementId = in.readByte();
      int size = readInt();
      // Each element costs at least one wire byte, so a count larger than the remaining input is
      // refused before allocation.
      limits.checkElements(size, 1, 1, in.remainingOrUnknown());
      // An empty list ignores its element id and never consults the registry.
      if (size == 0) {
        if (in.position() != endAt)
          throw new IOException("Empty list declared a non-empty payload");
        return new ListTag<>();
      }
      Class<? extends Tag> tagType = TagRegistry.getTagFor(elementId);
      var listTag = new ListTag<Tag>(tagType, size);
      // Primitive elements are read inline, one switch per list rather than one dispatch per
      // element; every other element type goes through readTag.
      switch (elementId) {
        case BooleanTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new BooleanTag(in.readBoolean())); }
        case ByteTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new ByteTag(in.readByte())); }
        case IntTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new IntTag(readInt())); }
        case LongTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new LongTag(readLong())); }
        case FloatTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new FloatTag(in.readFloat())); }
        case DoubleTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new DoubleTag(in.readDouble())); }
        case StringTag.ID -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(new StringTag(AonStrings.read(in, limits))); }
        // Container elements recurse through readTag and so pass the same depth and bounds checks.
        default -> { for (int i = 0; i < size; i++) listTag.addTagUnsafe(readTag(elementId)); }
      }
      // Every list must end exactly at its declared byte length.
      if (in.position() != endAt)
        throw new IOException("List declared %d bytes but its elements consumed %d"
            .formatted(endAt, in.position()));
      return listTag;
    } finally {
      enclosingEnd = previousEnd;
      depth--;
    }
  }
}
