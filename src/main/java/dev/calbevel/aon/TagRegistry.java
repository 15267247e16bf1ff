/*
 * Keeps two static tables: tag ids paired with tag classes in both directions, and Java value
 * classes mapped to transformers that build tags from those values. The static block fills both
 * when the class loads, pairing each built-in tag with the Java type it wraps. getTransformer
 * returns an identity transformer for classes that are already tags. For any other class it walks
 * the superclasses and interfaces until a registered type matches, and caches the result per class
 * in a ClassValue. Each registerTransformer call bumps a generation counter, so cached lookups
 * made under an earlier generation are resolved again on their next use.
 */
package dev.calbevel.aon;

import dev.calbevel.aon.tags.BigDecimalTag;
import dev.calbevel.aon.tags.BigIntegerTag;
import dev.calbevel.aon.tags.BinaryTag;
import dev.calbevel.aon.tags.BooleanTag;
import dev.calbevel.aon.tags.ByteTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.FloatTag;
import dev.calbevel.aon.tags.IntArrayTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongArrayTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.ShortTag;
import dev.calbevel.aon.tags.StringTag;
import dev.calbevel.aon.tags.TemporalTag;
import dev.calbevel.aon.tags.UUIDTag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry responsible for managing the transformers used to convert java objects into tags.
 */
public class TagRegistry {
	public static final int END = 0;
	/**
	 * Valid ids are 0..127; this bound sizes TAGS_BY_ID and is checked by both registerTag and
	 * getTagFor.
	 */
	private static final int MAX_TAG_ID = 128;

	private static final Class<?>[] TAGS_BY_ID = new Class[MAX_TAG_ID];

	private static final Map<Class<?>, Integer> TAG_TO_ID = new HashMap<>();

	private static final Map<Class<?>, TagTransformer<?, ? extends Tag>> OBJECT_TO_TAG = new ConcurrentHashMap<>();

	private static final TagTransformer<Tag, Tag> DEFAULT_TRANSFORMER = in -> in;

	/**
	 * Rejects an id out of range, an id already taken, or a class that already has an id, before
	 * storing the pair in both tables, which keeps ids and classes one-to-one.
	 */
	public static <T extends Tag> void registerTag(int id, Class<T> clazz) throws TagException {
		if (id < 0 || id >= MAX_TAG_ID) {
			throw new TagException("Tag id must be 0.." + (MAX_TAG_ID - 1) + ", got " + id);
		}
		if (TAGS_BY_ID[id] != null) {
			throw new TagException("Tag id 0x" + Integer.toHexString(id) + " is already registered");
		}
		if (TAG_TO_ID.containsKey(clazz)) {
			throw new TagException("Tag class " + clazz.getSimpleName() + " is already registered");
		}
		TAGS_BY_ID[id] = clazz;
		TAG_TO_ID.put(clazz, id);
	}

	/**
	 * A second transformer for the same class throws, so a mapping can never be replaced; the
	 * generation bump after the put is what marks earlier cache entries stale.
	 */
	public static synchronized <T, K extends Tag> void registerTransformer(Class<T> objClazz, TagTransformer<T, K> transformer) {
		if (OBJECT_TO_TAG.get(objClazz) != null) {
			throw new IllegalArgumentException("Tag transformer is already registered");
		}
		OBJECT_TO_TAG.put(objClazz, transformer);
		// Invalidate stale resolve-cache entries
		generation++;
	}

	/**
	 * Resolve cache entry: the transformer found for a class, stamped with the registry generation
	 * it was resolved under. Entries from an older generation are dropped and re-resolved.
	 */
	private record Cached(int generation, TagTransformer<?, ? extends Tag> transformer) {
	}

	/**
	 * Volatile so that a bump made inside registerTransformer is seen by getTransformer on other
	 * threads.
	 */
	private static volatile int generation = 0;

	/**
	 * The generation is read when the value is computed, so each entry records the registry state
	 * it was resolved against.
	 */
	private static final ClassValue<Cached> RESOLVED = new ClassValue<>() {
		@Override
		protected Cached computeValue(Class<?> type) {
			return new Cached(generation, resolve(type));
		}
	};

	public interface TagTransformer<K, T extends Tag> {
		T transform(K value) throws TagException;
	}

	@SuppressWarnings("unchecked")
	public static <K> TagTransformer<K, Tag> getTransformer(Class<?> value) throws TagException {
		// Values that are already tags are returned as-is and not cached
		if (Tag.class.isAssignableFrom(value)) {
			return (TagTransformer<K, Tag>) DEFAULT_TRANSFORMER;
		}

		Cached cached = RESOLVED.get(value);
		// Example: the static block makes eighteen registerTransformer calls, leaving generation
		// at 18; registering one more sets it to 19, so an entry stamped 18 is removed and
		// resolved again, possibly finding a nearer match.
		if (cached.generation() != generation) {
			// transformers changed since caching for this class, drop & re-resolve
			RESOLVED.remove(value);
			cached = RESOLVED.get(value);
		}
		return (TagTransformer<K, Tag>) cached.transformer();
	}

	// Walks the hierarchy: exact class → its interfaces → superclass, repeating up the chain.
	private static TagTransformer<?, ? extends Tag> resolve(Class<?> type) throws TagException {
		// Example: ArrayList has no entry and neither do its own interfaces, so the search
		// recurses into their parent interfaces until it reaches Collection, which maps to
		// ListTag::new.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			TagTransformer<?, ?> direct = OBJECT_TO_TAG.get(c);
			if (direct != null) {
				return direct;
			}
			TagTransformer<?, ?> viaInterface = searchInterfaces(c);
			if (viaInterface != null) {
				return viaInterface;
			}
		}
		// Reached only when no class in the superclass chain, and none of their interfaces at any
		// depth, is registered, as for a plain Object.
		throw new TagException("No transformer registered for " + type.getName());
	}

	// Checks all of c's implemented interfaces; if none direct, recurses into each interface's parents.
	private static TagTransformer<?, ? extends Tag> searchInterfaces(Class<?> c) {
		for (Class<?> i : c.getInterfaces()) {
			TagTransformer<?, ?> direct = OBJECT_TO_TAG.get(i);
			if (direct != null) {
				return direct;
			}
		}
		for (Class<?> i : c.getInterfaces()) {
			TagTransformer<?, ?> nested = searchInterfaces(i);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}

	/**
	 * Out-of-range or unassigned ids give null instead of throwing, so callers must check the
	 * result.
	 */
	public static Class<? extends Tag> getTagFor(int id) {
		if (id < 0 || id >= MAX_TAG_ID) {
			return null;
		}
		return (Class<? extends Tag>) TAGS_BY_ID[id];
	}

	/**
	 * Unlike getTagFor, both a null class and an unregistered class throw here.
	 */
	public static int getIdFor(Class<? extends Tag> clazz) throws TagException {
		if (clazz == null) {
			throw new TagException("Cannot resolve a tag id for a null class");
		}
		Integer id = TAG_TO_ID.get(clazz);
		if (id == null) {
			throw new TagException("No tag id registered for " + clazz.getName());
		}
		return id;
	}

	static {
		// Compound tag
		registerTag(DataTag.ID, DataTag.class);
		// Map implementations reach this entry through the interface search; HashMap, for
		// instance, matches on the first pass over its own interfaces.
		registerTransformer(Map.class, DataTag::new);

		// List tag
		registerTag(ListTag.ID, ListTag.class);
		registerTransformer(Collection.class, ListTag::new);

		// Single values
		registerTag(BooleanTag.ID, BooleanTag.class);
		registerTransformer(Boolean.class, BooleanTag::new);

		registerTag(StringTag.ID, StringTag.class);
		registerTransformer(String.class, StringTag::new);

		registerTag(ByteTag.ID, ByteTag.class);
		registerTransformer(Byte.class, ByteTag::new);

		registerTag(ShortTag.ID, ShortTag.class);
		registerTransformer(Short.class, ShortTag::new);

		registerTag(IntTag.ID, IntTag.class);
		registerTransformer(Integer.class, IntTag::new);

		registerTag(LongTag.ID, LongTag.class);
		registerTransformer(Long.class, LongTag::new);

		registerTag(FloatTag.ID, FloatTag.class);
		registerTransformer(Float.class, FloatTag::new);

		registerTag(DoubleTag.ID, DoubleTag.class);
		registerTransformer(Double.class, DoubleTag::new);

		// Big types
		registerTag(TemporalTag.ID, TemporalTag.class);
		registerTransformer(TemporalAccessor.class, TemporalTag::new);
		// Timestamp does not implement TemporalAccessor, so the entry above never matches it; it
		// is converted to a LocalDateTime before wrapping.
		registerTransformer(Timestamp.class, t -> new TemporalTag(t.toLocalDateTime()));

		registerTag(BinaryTag.ID, BinaryTag.class);
		registerTransformer(byte[].class, BinaryTag::new);

		registerTag(UUIDTag.ID, UUIDTag.class);
		registerTransformer(UUID.class, UUIDTag::new);

		registerTag(IntArrayTag.ID, IntArrayTag.class);
		registerTransformer(int[].class, IntArrayTag::new);

		registerTag(LongArrayTag.ID, LongArrayTag.class);
		registerTransformer(long[].class, LongArrayTag::new);

		registerTag(BigIntegerTag.ID, BigIntegerTag.class);
		registerTransformer(BigInteger.class, BigIntegerTag::new);

		registerTag(BigDecimalTag.ID, BigDecimalTag.class);
		registerTransformer(BigDecimal.class, BigDecimalTag::new);
	}
}
