package dev.calbevel.aon;

import dev.calbevel.aon.netty.ByteBufAonOutput;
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

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Map;

/**
 * Writes each tag's payload to an {@link AonOutput} exactly as {@link AonReader#readTag(int)}
 * reads it back.
 *
 * <p>The {@code useVarInt} flag selects whether ints, longs, lengths and counts are written as
 * {@code VarInt}s or at fixed width; a container's byte length is always a VarInt.
 */
public class AonWriter implements TagVisitor {

  private final AonOutput out;
  private final boolean useVarInt;

  public AonWriter(AonOutput out, boolean useVarInt) {
    this.out = out;
    this.useVarInt = useVarInt;
  }

  private void writeInt(int value) throws IOException {
    if (useVarInt) out.writeVarInt(value);
    else out.writeInt(value);
  }

  private void writeLong(long value) throws IOException {
    if (useVarInt) out.writeVarLong(value);
    else out.writeLong(value);
  }

  /** A length (int rule), then the bytes. */
  private void writeBlob(byte[] bytes) throws IOException {
    writeInt(bytes.length);
    out.writeBytes(bytes, 0, bytes.length);
  }

  /**
   * Writes a container's byte length, then its payload. The payload is gathered in a heap buffer
   * of its own first, since its length comes before it.
   */
  private void writeContainer(ByteBuf payload) throws IOException {
    try {
      out.writeVarInt(payload.readableBytes());
      out.writeBytes(payload.array(), payload.arrayOffset() + payload.readerIndex(), payload.readableBytes());
    } finally {
      payload.release();
    }
  }

  @Override
  public void visit(DataTag tag) throws IOException {
    ByteBuf payload = Unpooled.buffer();
    AonWriter children = new AonWriter(new ByteBufAonOutput(payload), useVarInt);
    for (Map.Entry<String, Tag> entry : tag.entrySet()) {
      children.out.writeByte(entry.getValue().getId());
      AonStrings.write(children.out, entry.getKey());
      entry.getValue().accept(children);
    }
    writeContainer(payload);
  }

  @Override
  public void visit(ListTag<?> tag) throws IOException {
    ByteBuf payload = Unpooled.buffer();
    AonWriter elements = new AonWriter(new ByteBufAonOutput(payload), useVarInt);
    // An empty list has no element to take an id from.
    elements.out.writeByte(tag.size() == 0 ? TagRegistry.END : tag.getValue().get(0).getId());
    elements.writeInt(tag.size());
    for (Tag element : tag) element.accept(elements);
    writeContainer(payload);
  }

  @Override
  public void visit(BooleanTag tag) throws IOException {
    out.writeBoolean(tag.asBoolean());
  }

  @Override
  public void visit(StringTag tag) throws IOException {
    AonStrings.write(out, tag.getValue());
  }

  @Override
  public void visit(ByteTag tag) throws IOException {
    out.writeByte(tag.value());
  }

  @Override
  public void visit(ShortTag tag) throws IOException {
    out.writeShort(tag.value());
  }

  @Override
  public void visit(IntTag tag) throws IOException {
    writeInt(tag.value());
  }

  @Override
  public void visit(LongTag tag) throws IOException {
    writeLong(tag.value());
  }

  @Override
  public void visit(FloatTag tag) throws IOException {
    out.writeFloat(tag.value());
  }

  @Override
  public void visit(DoubleTag tag) throws IOException {
    out.writeDouble(tag.value());
  }

  @Override
  public void visit(TemporalTag tag) throws IOException {
    tag.writeTemporal(out, useVarInt);
  }

  @Override
  public void visit(BinaryTag tag) throws IOException {
    writeBlob(tag.getValue());
  }

  /** Always two fixed 8-byte longs, whatever {@code useVarInt} says. */
  @Override
  public void visit(UUIDTag tag) throws IOException {
    out.writeLong(tag.getValue().getMostSignificantBits());
    out.writeLong(tag.getValue().getLeastSignificantBits());
  }

  @Override
  public void visit(IntArrayTag tag) throws IOException {
    writeInt(tag.value().length);
    for (int value : tag.value()) writeInt(value);
  }

  @Override
  public void visit(LongArrayTag tag) throws IOException {
    writeInt(tag.value().length);
    for (long value : tag.value()) writeLong(value);
  }

  @Override
  public void visit(BigIntegerTag tag) throws IOException {
    writeBlob(tag.value().toByteArray());
  }

  /** The unscaled bytes' length, the scale, then the unscaled bytes. */
  @Override
  public void visit(BigDecimalTag tag) throws IOException {
    byte[] unscaled = tag.value().unscaledValue().toByteArray();
    writeInt(unscaled.length);
    writeInt(tag.value().scale());
    out.writeBytes(unscaled, 0, unscaled.length);
  }
}
