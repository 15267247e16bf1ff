/*
 * Wraps a long array as tag id 16, comparing, hashing and printing it by elements, since a
 * record's generated equals would compare arrays by reference.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.util.Arrays;

/**
 * Tag containing a {@code long} array.
 *
 * @param value Array content.
 */
public record LongArrayTag(long[] value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 16;

	@Override
	public int getId() { return ID; }

	/**
	 * Returns the held array itself, so writes through it change this tag.
	 */
	@Override
	public long[] getValue() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongArrayTag other && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(value); }

	@Override
	public String toString() { return Arrays.toString(value); }
}
