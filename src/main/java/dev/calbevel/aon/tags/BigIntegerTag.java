package dev.calbevel.aon.tags;

import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Tag containing a {@link BigInteger}.
 *
 * @param value Numeric payload.
 */
public record BigIntegerTag(BigInteger value) implements NumberTag {
	/** Tag identifier. */
	public static final int ID = 17;

	@Override
	public int getId() { return ID; }

	@Override
	public BigInteger getValue() { return value; }

	@Override
	public int asInt() { return value.intValue(); }

	@Override
	public long asLong() { return value.longValue(); }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * Prints the bare number, without the suffix that the text form adds.
	 */
	@Override
	public String toString() { return value.toString(); }
}
