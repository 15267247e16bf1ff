package dev.calbevel.aon.netty;

import dev.calbevel.aon.AonOutput;

import io.netty.buffer.ByteBuf;

/**
 * Netty {@link ByteBuf} adapter for {@link AonOutput}.
 *
 * <p>This adapter does not call {@link ByteBuf#order(java.nio.ByteOrder)}; values are written in the
 * buffer's default (big-endian) byte order.
 */
public final class ByteBufAonOutput implements AonOutput {
    /**
     * Writes go straight into this buffer and advance its writer index.
     */
    private final ByteBuf out;

    public ByteBufAonOutput(ByteBuf out) {
        this.out = out;
    }

    @Override
    public void writeByte(int v) {
        out.writeByte(v);
    }

    @Override
    public void writeBoolean(boolean v) {
        out.writeBoolean(v);
    }

    @Override
    public void writeShort(int v) {
        out.writeShort(v);
    }

    @Override
    public void writeInt(int v) {
        out.writeInt(v);
    }

    @Override
    public void writeLong(long v) {
        out.writeLong(v);
    }

    @Override
    public void writeFloat(float v) {
        out.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) {
        out.writeDouble(v);
    }

    @Override
    public void writeBytes(byte[] src, int off, int len) {
        out.writeBytes(src, off, len);
    }

    @Override
    public void writeVarInt(int v) {
        // 7 bits per byte, high bit set while more bytes follow.
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            // The unsigned shift makes negative values end the loop, so every negative int takes 5
            // bytes. For example, 300 is written as 0xAC then 0x02.
            v >>>= 7;
        }
        out.writeByte(v);
    }

    @Override
    public void writeVarLong(long v) {
        while ((v & ~0x7FL) != 0L) {
            out.writeByte((int) ((v & 0x7FL) | 0x80L));
            // This uses the same unsigned shift as writeVarInt, so a negative long always takes
            // the full 10 bytes.
            v >>>= 7;
        }
        out.writeByte((int) v);
    }
}
