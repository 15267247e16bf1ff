/*
 * Declares one visit callback per tag type, seventeen in all, each overloaded on its tag class, so
 * an implementation handles each kind in its own method. Every callback may throw IOException,
 * which lets a visitor do stream I/O while handling a tag. Java chooses an overload from the
 * argument's compile-time type, so a caller holding only a general Tag reference cannot select the
 * matching method directly.
 */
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

public interface TagVisitor {
	void visit(DataTag tag) throws IOException;

	void visit(ListTag<?> tag) throws IOException;

	void visit(BooleanTag tag) throws IOException;

	void visit(StringTag tag) throws IOException;

	void visit(ByteTag tag) throws IOException;

	void visit(ShortTag tag) throws IOException;

	void visit(IntTag tag) throws IOException;

	void visit(LongTag tag) throws IOException;

	void visit(FloatTag tag) throws IOException;

	void visit(DoubleTag tag) throws IOException;

	void visit(TemporalTag tag) throws IOException;

	void visit(BinaryTag tag) throws IOException;

	void visit(UUIDTag tag) throws IOException;

	void visit(IntArrayTag tag) throws IOException;

	void visit(LongArrayTag tag) throws IOException;

	void visit(BigIntegerTag tag) throws IOException;

	void visit(BigDecimalTag tag) throws IOException;
}
