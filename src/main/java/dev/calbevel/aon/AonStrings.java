package dev.calbevel.aon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Strings on the wire: a VarInt byte length, then the UTF-8 bytes. */
public final class AonStrings {

  private AonStrings() {}

  /** Reads a string, checking its declared length against {@code limits} before allocating. */
  public static String read(AonInput in, AonLimits limits) throws IOException {
    int length = in.readVarInt();
    limits.checkBlob(length, in.remainingOrUnknown());
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void write(AonOutput out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    out.writeVarInt(bytes.length);
    out.writeBytes(bytes, 0, bytes.length);
  }
}
