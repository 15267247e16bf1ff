package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.util.UUID;

/**
 * Tag containing a {@link UUID}.
 *
 * @param value UUID payload.
 */
public record UUIDTag(UUID value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 8;

	@Override
	public int getId() { return ID; }

	@Override
	public UUID getValue() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * Printed unquoted in the standard 36-character hyphenated form, unlike StringTag.
	 */
	@Override
	public String toString() { return value.toString(); }
}
