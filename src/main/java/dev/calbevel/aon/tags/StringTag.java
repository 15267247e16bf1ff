/*
 * Wraps a string as tag id 4 and hands itself to a visitor; toString puts the value between double
 * quotes as it stands.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;

/**
 * Tag containing a string.
 * 
 * @param value String payload.
 */
public record StringTag(String value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 4;

	@Override
	public int getId() { return ID; }

	@Override
	public String getValue() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	@Override
	public String toString() { return "\"" + value + "\""; }
}
