package dev.calbevel.aon.tags;

import dev.calbevel.aon.TagVisitor;

import java.io.IOException;

/**
 * Tag containing a {@code float}.
 *
 * @param value Numeric payload.
 */
public record FloatTag(float value) implements NumberTag {
	/** Tag identifier. */
	public static final int ID = 13;

	@Override
	public int getId() { return ID; }

	@Override
	public Float getValue() { return value; }

	@Override
	public int asInt() { return (int) value; }

	@Override
	public long asLong() { return (long) value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * Prints the bare number, without the suffix that the text form adds.
	 */
	@Override
	public String toString() { return Float.toString(value); }
}
