package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagRegistry;
import dev.calbevel.aon.TagVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tag representing a homogeneous list of {@link Tag} values.
 * 
 * <p>The list element type is captured from the first added element. All
 * elements must share the same concrete {@link Tag} class.
 *
 * @param <K> Tag element type held by this list.
 */
public class ListTag<K extends Tag> implements Tag, Iterable<K> {
	/** Tag identifier. */
	public static final int ID = 2;
	private final List<K> values;
	/**
	 * Stays null until the typed constructor or the first addTag sets it. addTagUnsafe never sets
	 * it.
	 */
	private Class<? extends Tag> type;

	/** Creates an empty list (type is inferred from the first element). */
	public ListTag() {
		values = new ArrayList<>();
	}

	/** Creates an empty list with the given initial capacity. */
	public ListTag(int initialCapacity) {
		values = new ArrayList<>(initialCapacity);
	}

	/**
	 * Creates an empty list whose element type is predeclared.
	 * 
	 * @param type        Expected element type.
	 * @param initialCapacity Initial capacity.
	 */
	public ListTag(Class<? extends Tag> type, int initialCapacity) {
		this.type = type;
		values = new ArrayList<>(initialCapacity);
	}

	/** Creates a list from a Java collection, converting elements via {@link dev.calbevel.aon.TagRegistry}. */
	@SuppressWarnings("unchecked")
	public <V> ListTag(Collection<V> values) {
		// An empty collection leaves type null, and a null element throws through addValue.
		this.values = new ArrayList<>(values.size());
		addAll(values);
	}

	/** Returns the current element type, or {@code null} if none has been set yet. */
	public Class<? extends Tag> getType() { return type; }

	/** Returns the number of elements. */
	public int size() { return values.size(); }

	/**
	 * Adds a value, converting it to a tag if necessary.
	 * 
	 * <p>The element type is inferred from the first added element.
	 */
	public void addValue(Object obj) {
		// A null value throws NullPointerException on getClass(), unlike addTag, which ignores
		// null.
		if (obj instanceof Tag tag)
			addTag(tag);
		else
			addTag(TagRegistry.getTransformer(obj.getClass()).transform(obj));
	}

	/**
	 * Adds a tag, enforcing homogeneous element types.
	 * 
	 * @param tag Tag to add. Nulls are ignored.
	 */
	@SuppressWarnings("unchecked")
	public void addTag(Tag tag) {
		if (tag == null) return;
		// Matching is on the exact class, so a subclass of the recorded type is rejected. Once
		// set, type is never reset.
		if (type == null)
			type = tag.getClass();
		else if (type != tag.getClass())
			throw new IllegalArgumentException("List element is a " + tag.getClass().getSimpleName() + " expected " + type.getSimpleName());
		// The cast to K is not checked at runtime. Only the recorded class is enforced.
		values.add((K) tag);
	}

	/**
	 * Adds a tag without checking for heterogeneous list use
	 * 
	 * @param tag Tag to add. Nulls are ignored.
	 */
	@SuppressWarnings("unchecked")
	public void addTagUnsafe(Tag tag) {
		if (tag == null) return;
		// Leaves type untouched, so if it is still null, the next addTag sets it from its own tag
		// whatever elements are already present.
		values.add((K) tag);
	}

	/** Adds all values from the given collection via {@link #addValue(Object)}. */
	public void addAll(Collection<?> values) {
		values.forEach(this::addValue);
	}

	@Override
	public int getId() { return ID; }

	@Override
	public List<K> getValue() { return Collections.unmodifiableList(values); }

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/**
	 * The iterator comes from the backing list, so its remove() changes this list directly.
	 */
	@Override
	public Iterator<K> iterator() { return values.iterator(); }

	/** Returns a stream over elements. */
	public Stream<K> stream() { return values.stream(); }

	@Override
	public boolean equals(Object o) {
		// Only elements are compared. The recorded type is ignored, so two empty lists are equal
		// whatever type they declare.
		return o instanceof ListTag<?> other && values.equals(other.values);
	}

	@Override
	public int hashCode() { return values.hashCode(); }

	@Override
	public String toString() {
		return "[ " + values.stream().map(Object::toString).collect(Collectors.joining(", ")) + " ]";
	}
}
