package dev.calbevel.aon.tags;

import dev.calbevel.aon.TagVisitor;

import java.io.IOException;

/**
 * Tag containing an {@code int}.
 *
 * @param value Numeric payload.
 */
public record IntTag(int value) implements NumberTag {
	/** Tag identifier. */
	public static final int ID = 11;

	@Override
	public int getId() { return ID; }

	@Override
	public Integer getValue() { return value; }

	@Override
	public int asInt() { return value; }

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
	public String toString() { return Integer.toString(value); }
}
