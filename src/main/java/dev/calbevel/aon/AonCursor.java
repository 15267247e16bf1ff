package dev.calbevel.aon;

import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.ListTag;

import java.io.IOException;
import java.util.Arrays;

/**
 * A type-agnostic, bounded cursor over a stream-backed AON document.
 *
 * <p>A cursor yields a flat depth-first token stream. Each container's declared byte length is
 * checked against the {@link AonLimits} and against the enclosing container's end before it is
 * entered, and a skipped container is hopped over by its byte length without being decoded.
 *
 * <p>{@link #keyName} and {@link #depth} describe the current position.
 */
public final class AonCursor {

  private final AonInput in;
  private final AonLimits limits;
  private final AonReader reader;
  private final int rootId;
  private final boolean useVarInt;
  /** The element id of a list root, offered as each element's pending value id. */
  private int listElementId;
  /** Each open container's exclusive end byte, which bounds every skip inside it. */
  private long[] ends = new long[16];

  private int depth;
  /**
   * -1 means no value is pending; value() and skipValue() refuse to run then.
   */
  private int pendingValueId = -1;
  private String key;
  private boolean started;

  public AonCursor(AonInput in, boolean named, AonLimits limits) throws IOException {
    this.in = in;
    this.limits = limits;
    int idRaw = in.readUnsignedByte();
    useVarInt = (idRaw & 0x80) != 0;
    rootId = idRaw & 0x7F;
    reader = new AonReader(in, useVarInt, limits);
    // Construction consumes the id byte and the name; the root payload is untouched until next()
    // or materialize().
    if (named) in.skipBytes(in.readVarInt());
  }

  /** The key naming the most recently offered {@code key} token. */
  public String keyName() {
    return key;
  }

  /** The current container depth: {@code 0} at the document root. */
  public int depth() {
    return depth;
  }

  /** Advances one token: offer the next {@code key} or end an exhausted container. */
  public AonToken next() throws IOException {
    if (!started) {
      started = true;
      // A non-container root yields a single VALUE, then END_DOCUMENT.
      if (rootId == DataTag.ID) {
        pushContainer();
        return AonToken.START_COMPOUND;
      }
      if (rootId == ListTag.ID) {
        pushContainer();
        listElementId = in.readByte();
        // The count follows the reader's int rule and is only consumed; the list closes at its end.
        if (useVarInt) in.readVarInt(); else in.readInt();
        return AonToken.START_LIST;
      }
      pendingValueId = rootId;
      return AonToken.VALUE;
    }
    if (depth == 0) return AonToken.END_DOCUMENT;
    // Ends are exclusive, so reaching a container's end offset closes it.
    if (in.position() >= ends[depth - 1]) {
      depth--;
      key = null;
      // Only the root is ever entered, so the container closing here is the root.
      return rootId == ListTag.ID ? AonToken.END_LIST : AonToken.END_COMPOUND;
    }
    // Only the root is ever entered, so an open container under a list root is that list.
    if (rootId == ListTag.ID) {
      pendingValueId = listElementId;
      return AonToken.VALUE;
    }
    int childId = in.readByte();
    key = AonStrings.read(in, limits);
    pendingValueId = childId;
    return AonToken.KEY;
  }

  /** Reads the pending value as a tag. */
  public Tag value() throws IOException {
    if (pendingValueId < 0) throw new IllegalStateException("Not positioned on a value");
    int id = pendingValueId;
    pendingValueId = -1;
    return reader.readTag(id);
  }

  /** Skips the current {@code key}'s value subtree to its exact byte boundary. */
  public void skipValue() throws IOException {
    if (pendingValueId < 0) throw new IllegalStateException("Not positioned on a value");
    int id = pendingValueId;
    pendingValueId = -1;
    if (id == DataTag.ID || id == ListTag.ID) {
      // The declared length is checked against the limits and the parent's end before hopping, so
      // no skip can land past the parent.
      int declared = in.readVarInt();
      limits.checkBlob(declared, in.remainingOrUnknown());
      // E.g. position 100 and 20 declared bytes give end 120, which must not exceed the parent's
      // end.
      long end = in.position() + declared;
      if (depth > 0 && end > ends[depth - 1])
        throw new IOException(
            "Skipped container declares %d bytes, overrunning its parent".formatted(declared));
      in.skipBytes(declared);
    } else {
      // Primitives are decoded and the result discarded.
      reader.readTag(id); // primitives have no byte boundary to hop over
    }
  }

  /** Materializes the current node's full subtree as a tag. */
  public Tag materialize() throws IOException {
    // Called before any next(), this reads the whole root in one go.
    if (!started) {
      started = true;
      return reader.readTag(rootId);
    }
    return value();
  }

  /** Reads a container's byte length, checks it against the limits and its parent, and pushes it. */
  private void pushContainer() throws IOException {
    int declared = in.readVarInt();
    limits.checkBlob(declared, in.remainingOrUnknown());
    long end = in.position() + declared;
    if (depth > 0 && end > ends[depth - 1])
      throw new IOException(
          "Container declares %d bytes, overrunning its parent".formatted(declared));
    // depth + 1 is the level about to be entered, so the root container counts as depth 1.
    limits.checkDepth(depth + 1);
    // Doubles the end stack on demand, e.g. 16 to 32 slots.
    if (depth == ends.length) ends = Arrays.copyOf(ends, ends.length * 2);
    ends[depth++] = end;
  }
}
