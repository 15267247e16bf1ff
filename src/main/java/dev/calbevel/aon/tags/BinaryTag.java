/*
 * Wraps a byte array as tag id 7, hands itself to a visitor, compares and hashes by array content,
 * and prints as a quoted Base64 string.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Tag containing a byte array.
 * 
 * @param value Raw binary content.
 */
public record BinaryTag(byte[] value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 7;

	@Override
	public int getId() { return ID; }

	@Override
	public byte[] getValue() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * A record's generated equals compares array references, so content comparison is what lets
	 * two tags holding equal bytes match.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof BinaryTag other && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(value); }

	@Override
	public String toString() { return "\"" + Base64.getEncoder().encodeToString(value) + "\""; }
}
