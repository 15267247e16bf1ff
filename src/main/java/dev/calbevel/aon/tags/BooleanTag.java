package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;

/**
 * Tag containing a {@code boolean}.
 * 
 * @param value Boolean payload.
 */
public record BooleanTag(boolean value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 3;

	@Override
	public int getId() { return ID; }

	/**
	 * The value is boxed here. asBoolean returns the primitive without boxing.
	 */
	@Override
	public Boolean getValue() { return value; }

	/**
	 * Returns the primitive boolean payload.
	 */
	public boolean asBoolean() { return value; }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * Prints true or false without quotes, unlike StringTag.
	 */
	@Override
	public String toString() { return Boolean.toString(value); }
}
