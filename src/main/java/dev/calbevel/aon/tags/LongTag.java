package dev.calbevel.aon.tags;

import dev.calbevel.aon.TagVisitor;

import java.io.IOException;

/**
 * Tag containing a {@code long}.
 *
 * @param value Numeric payload.
 */
public record LongTag(long value) implements NumberTag {
	/** Tag identifier. */
	public static final int ID = 12;

	@Override
	public int getId() { return ID; }

	@Override
	public Long getValue() { return value; }

	@Override
	public int asInt() { return (int) value; }

	@Override
	public long asLong() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * Prints the bare number, without the suffix that the text form adds.
	 */
	@Override
	public String toString() { return Long.toString(value); }
}
