/*
 * Wraps a Netty ByteBuf as an AonInput. Every read delegates to the buffer and advances its reader
 * index, and multi-byte values come out big-endian, as ByteBuf reads them. position() is the
 * absolute reader index, so it starts wherever the index stood when the buffer was wrapped, not at
 * zero. remainingOrUnknown() is the count of readable bytes and is never -1, so length checks can
 * compare against it. Reading past the end raises Netty's unchecked IndexOutOfBoundsException
 * rather than an IOException.
 */
package dev.calbevel.aon.netty;

import dev.calbevel.aon.AonInput;
import dev.calbevel.aon.VarInt;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Netty {@link ByteBuf} adapter for {@link AonInput}, the read-side mirror of
 * {@link ByteBufAonOutput}.
 *
 * <p>Reads advance the buffer's reader index, which is also the position; the remaining bytes are
 * the buffer's readable bytes.
 */
public final class ByteBufAonInput implements AonInput {
    private final ByteBuf in;

    public ByteBufAonInput(ByteBuf in) {
        this.in = in;
    }

    @Override
    public byte readByte() {
        return in.readByte();
    }

    @Override
    public int readUnsignedByte() {
        return in.readUnsignedByte();
    }

    @Override
    public boolean readBoolean() {
        return in.readBoolean();
    }

    @Override
    public short readShort() {
        return in.readShort();
    }

    @Override
    public int readInt() {
        return in.readInt();
    }

    @Override
    public long readLong() {
        return in.readLong();
    }

    @Override
    public float readFloat() {
        return in.readFloat();
    }

    @Override
    public double readDouble() {
        return in.readDouble();
    }

    @Override
    public void readFully(byte[] bytes) {
        in.readBytes(bytes);
    }

    @Override
    public int readVarInt() throws IOException {
        // VarInt decoding is delegated to VarInt's ByteBuf overload.
        return VarInt.readVarInt(in);
    }

    @Override
    public long readVarLong() throws IOException {
        return VarInt.readVarLong(in);
    }

    @Override
    public void skipBytes(int length) {
        in.skipBytes(length);
    }

    @Override
    public long position() {
        return in.readerIndex();
    }

    @Override
    public long remainingOrUnknown() {
        return in.readableBytes();
    }
}
