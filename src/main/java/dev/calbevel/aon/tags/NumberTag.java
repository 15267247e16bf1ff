package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/**
 * A tag holding a number. {@link #getValue()} returns the boxed {@link Number}.
 */
public interface NumberTag extends Tag {
	/** Returns the value narrowed or truncated to an {@code int}, as the primitive cast does. */
	int asInt();

	/** Returns the value narrowed or truncated to a {@code long}, as the primitive cast does. */
	long asLong();
}
