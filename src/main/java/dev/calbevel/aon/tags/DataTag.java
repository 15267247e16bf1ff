package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagRegistry;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tag representing a string-keyed dictionary/object.
 * 
 * <p>Insertion order is preserved to make output deterministic.
 */
public class DataTag implements Tag {
	/** Tag identifier. */
	public static final int ID = 1;
	/**
	 * LinkedHashMap keeps insertion order. Replacing an existing key keeps its original position.
	 */
	private final Map<String, Tag> values = new LinkedHashMap<>();

	/** Creates an empty dictionary. */
	public DataTag() {
	}

	/** Creates a dictionary and inserts all entries transformed via the registry. */
	public DataTag(Map<?, ?> values) {
		setAll(values);
	}

	/**
	 * Sets a single key/value pair. Non-tag values are converted using {@link dev.calbevel.aon.TagRegistry}.
	 * A {@code null} value removes the key.
	 */
	public void set(String key, Object obj) {
		// Null is never stored, so has() returns false for any key that was set to null.
		if (obj == null) {
			values.remove(key);
			return;
		}
		// Non-tag values are converted by the transformer registered for their runtime class.
		if (obj instanceof Tag tag)
			values.put(key, tag);
		else
			values.put(key, TagRegistry.getTransformer(obj.getClass()).transform(obj));
	}

	/** Inserts all map entries, converting values via {@link #set(String, Object)}. */
	public void setAll(Map<?, ?> values) {
		// Keys are turned into strings, so two keys with the same string form overwrite each other
		// and the later one in iteration order wins. A null key throws NullPointerException.
		values.forEach((k, v) -> set(k.toString(), v));
	}

	/** Returns whether a key exists. */
	public boolean has(String key) { return values.containsKey(key); }

	/** Returns the tag at {@code key} cast to {@code T}, or {@code null} if missing. */
	@SuppressWarnings("unchecked")
	public <T extends Tag> T getTag(String key) { return (T) values.get(key); }

	/** Numeric lookup convenience (returns {@code 0} if missing/non-number). */
	public int getInt(String key) {
		Tag tag = getTag(key);
		// A stored non-number, such as StringTag "5", gives 0, the same as a missing key.
		if (tag instanceof NumberTag nt)
			return nt.asInt();
		return 0;
	}

	/** Numeric lookup convenience (returns {@code 0L} if missing/non-number). */
	public long getLong(String key) {
		Tag tag = getTag(key);
		if (tag instanceof NumberTag nt)
			return nt.asLong();
		return 0L;
	}

	/** Boolean lookup convenience (returns {@code false} if missing/non-boolean). */
	public boolean getBoolean(String key) {
		Tag tag = getTag(key);
		if (tag instanceof BooleanTag bt)
			return bt.asBoolean();
		return false;
	}

	/** String lookup convenience (returns {@code null} if missing/non-string). */
	public String getString(String key) {
		Tag tag = getTag(key);
		if (tag instanceof StringTag st)
			return st.getValue();
		return null;
	}

	/** Returns a read-only view of entries. */
	public Set<Map.Entry<String, Tag>> entrySet() { return Collections.unmodifiableMap(values).entrySet(); }

	@Override
	public int getId() { return ID; }

	@Override
	public Map<String, Tag> getValue() { return Collections.unmodifiableMap(values); }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		// Map equality ignores order, so dictionaries with the same entries inserted in different
		// orders are equal.
		return o instanceof DataTag other && values.equals(other.values);
	}

	@Override
	public int hashCode() { return values.hashCode(); }

	@Override
	public String toString() {
		// Each value formats itself, so nested tags print recursively.
		return "{ " + entrySet().stream().map(e -> "\"%s\": %s".formatted(e.getKey(), e.getValue().toString())).collect(Collectors.joining(", ")) + " }";
	}
}
