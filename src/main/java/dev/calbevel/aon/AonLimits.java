package dev.calbevel.aon;

import java.io.IOException;

/**
 * Caps on the bytes, elements and nesting one decode may declare up front.
 *
 * <p>Declared lengths and counts are read off the wire and checked before anything is allocated,
 * so a frame declaring far more than it holds is refused instead of triggering a huge allocation.
 *
 * @param maxElements cap on any one declared element count.
 * @param maxBlobBytes cap on any one declared string/array/region length, in bytes.
 * @param maxDepth cap on container nesting.
 */
public record AonLimits(int maxElements, int maxBlobBytes, int maxDepth) {

  /** The limits used when the caller names none; blobs are capped at 128 MiB. */
  public static final AonLimits DEFAULT = new AonLimits(1 << 22, 1 << 27, 512);

  /**
   * Zero element or blob caps are allowed and refuse any non-empty payload; depth must admit at
   * least one container.
   */
  public AonLimits {
    if (maxElements < 0) throw new IllegalArgumentException("maxElements must not be negative");
    if (maxBlobBytes < 0) throw new IllegalArgumentException("maxBlobBytes must not be negative");
    if (maxDepth < 1) throw new IllegalArgumentException("maxDepth must be at least 1");
  }

  /** Refuses a declared length over the cap, before anything is allocated or read. */
  public void checkBlob(int declared) throws IOException {
    // A negative length reaches here when a length on the wire decodes past Integer.MAX_VALUE.
    if (declared < 0) throw new IOException("Negative declared length: " + declared);
    if (declared > maxBlobBytes)
      throw new IOException("Declared %d bytes, limit is %d".formatted(declared, maxBlobBytes));
  }

  /**
   * {@link #checkBlob(int)}, plus a check that the length fits what remains of the input. A
   * negative {@code remaining} means unknown, and only the blob cap applies.
   */
  public void checkBlob(int declared, long remaining) throws IOException {
    checkBlob(declared);
    // A remaining value of -1 means unknown; then only the blob cap applies.
    if (remaining >= 0 && declared > remaining)
      throw new IOException("Declared %d bytes but only %d remain".formatted(declared, remaining));
  }

  /**
   * Refuses a declared element count before a preallocation. {@code bytesPerElement} charges
   * the materialized representation, whose arithmetic is performed in {@code long}.
   */
  public void checkElements(int declared, int bytesPerElement) throws IOException {
    checkElements(declared, bytesPerElement, bytesPerElement, -1);
  }

  /**
   * {@link #checkElements(int, int)}, plus a check that {@code minWireBytesPerElement} per element
   * fits the remaining input; a negative {@code remainingWireBytes} means unknown.
   */
  public void checkElements(
      int declared, int bytesPerElement, int minWireBytesPerElement, long remainingWireBytes)
      throws IOException {
    if (declared < 0) throw new IOException("Negative declared element count: " + declared);
    if (declared > maxElements)
      throw new IOException("Declared %d elements, limit is %d".formatted(declared, maxElements));
    // Computed in long so the product cannot wrap; e.g. 4,194,304 longs × 8 = 33,554,432 bytes,
    // under the default 134,217,728.
    long bytes = (long) declared * bytesPerElement;
    if (bytes > maxBlobBytes)
      throw new IOException(
          "Declared %d elements (%d bytes), limit is %d bytes"
              .formatted(declared, bytes, maxBlobBytes));
    // Wire size is charged separately from memory size: a VarInt int needs at least 1 wire byte
    // but takes 4 bytes in memory.
    long minimumWire = (long) declared * minWireBytesPerElement;
    if (remainingWireBytes >= 0 && minimumWire > remainingWireBytes)
      throw new IOException(
          "Declared %d elements (at least %d bytes) but only %d remain"
              .formatted(declared, minimumWire, remainingWireBytes));
  }

  /** Refuses nesting past the depth cap, before recursion can overflow the stack. */
  public void checkDepth(int depth) throws IOException {
    // Depth counts from 1 for the outermost container.
    if (depth > maxDepth)
      throw new IOException("Nesting deeper than %d".formatted(maxDepth));
  }
}
