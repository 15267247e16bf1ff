/*
 * Holds a java.time value as tag id 6 and moves it to and from the binary format as a sub-id byte
 * followed by fields specific to that type. subId and parse map each of the seven supported
 * classes to and from its sub-id, with parse reading ISO-8601 text. writeTemporal and readTemporal
 * must be given the same useVarInt flag, because the flag picks varint or fixed-width fields and
 * the written bytes do not record which was used. The as* methods convert through each target
 * class's from method, which throws when the held value lacks the fields it needs.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.AonInput;
import dev.calbevel.aon.AonLimits;
import dev.calbevel.aon.AonOutput;
import dev.calbevel.aon.AonStrings;
import dev.calbevel.aon.StreamAonInput;
import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagException;
import dev.calbevel.aon.TagVisitor;

import java.io.DataInput;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;

/**
 * Tag containing a java.time temporal value.
 *
 * <p>On-wire format is a sub-id byte followed by type-specific fields.
 */
public record TemporalTag(TemporalAccessor value) implements Tag {
	/** Tag identifier. */
	public static final int ID = 6;
	/** {@link Instant} with epoch seconds and nanos. */
	public static final int SUB_INSTANT = 0;
	/** {@link LocalDate} encoded as epoch day. */
	public static final int SUB_LOCAL_DATE = 1;
	/** {@link LocalDateTime} encoded as epoch day + nano of day. */
	public static final int SUB_LOCAL_DATE_TIME = 2;
	/** {@link LocalTime} encoded as nano of day. */
	public static final int SUB_LOCAL_TIME = 3;
	/** {@link OffsetDateTime} encoded as epoch seconds + nanos + offset seconds. */
	public static final int SUB_OFFSET_DATE_TIME = 4;
	/** {@link OffsetTime} encoded as nano of day + offset seconds. */
	public static final int SUB_OFFSET_TIME = 5;
	/** {@link ZonedDateTime} encoded as epoch seconds + nanos + zone id string. */
	public static final int SUB_ZONED_DATE_TIME = 6;

	@Override
	public int getId() { return ID; }

	@Override
	public TemporalAccessor getValue() { return value; }

	/** Returns the temporal sub-id used by the on-wire format. */
	public int subId() {
		// Any other TemporalAccessor, such as a Year or a bare ZoneOffset, ends in TagException
		// here, whereas writeTemporal reports the same case as IOException.
		if (value instanceof Instant)
			return SUB_INSTANT;
		if (value instanceof LocalDate)
			return SUB_LOCAL_DATE;
		if (value instanceof LocalDateTime)
			return SUB_LOCAL_DATE_TIME;
		if (value instanceof LocalTime)
			return SUB_LOCAL_TIME;
		if (value instanceof OffsetDateTime)
			return SUB_OFFSET_DATE_TIME;
		if (value instanceof OffsetTime)
			return SUB_OFFSET_TIME;
		if (value instanceof ZonedDateTime)
			return SUB_ZONED_DATE_TIME;
		throw new TagException("Unsupported temporal type: " + value.getClass().getName());
	}

	/** Parses temporal content using an ISO-8601 string representation. */
	public static TemporalTag parse(int subId, String iso) {
		// The sub-id only chooses the parser; the text must fit that class's ISO format, so sub-id
		// 3 with 10:15:30 gives a LocalTime, and mismatched text throws DateTimeParseException.
		TemporalAccessor accessor;
		switch (subId) {
			case SUB_INSTANT -> accessor = Instant.parse(iso);
			case SUB_LOCAL_DATE -> accessor = LocalDate.parse(iso);
			case SUB_LOCAL_DATE_TIME -> accessor = LocalDateTime.parse(iso);
			case SUB_LOCAL_TIME -> accessor = LocalTime.parse(iso);
			case SUB_OFFSET_DATE_TIME -> accessor = OffsetDateTime.parse(iso);
			case SUB_OFFSET_TIME -> accessor = OffsetTime.parse(iso);
			case SUB_ZONED_DATE_TIME -> accessor = ZonedDateTime.parse(iso);
			default -> throw new TagException("Unknown temporal sub-id: " + subId);
		}
		return new TemporalTag(accessor);
	}

	@Override
	public void accept(TagVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	/** Writes the temporal value to AON format. */
	public void writeTemporal(AonOutput out, boolean useVarInt) throws IOException {
		// The sub-id byte goes first so the reader can pick a case before any field; each branch's
		// field order and widths must match the same case in readTemporal.
		if (value instanceof Instant i) {
			out.writeByte(SUB_INSTANT);
			if (useVarInt) {
				out.writeVarLong(i.getEpochSecond());
				// Nano ranges from 0 to 999,999,999, which is under 2^30, so with the 7-bit varint
				// of the ByteBuf adapter it takes one to five bytes.
				out.writeVarInt(i.getNano());
			} else {
				out.writeLong(i.getEpochSecond());
				out.writeInt(i.getNano());
			}
		} else if (value instanceof LocalDate d) {
			out.writeByte(SUB_LOCAL_DATE);
			if (useVarInt)
				out.writeVarLong(d.toEpochDay());
			else
				out.writeLong(d.toEpochDay());
		} else if (value instanceof LocalDateTime dt) {
			out.writeByte(SUB_LOCAL_DATE_TIME);
			if (useVarInt) {
				// Split into epoch day and nano of day; a time of 12:00 gives a nano of day of
				// 43,200,000,000,000.
				out.writeVarLong(dt.toLocalDate().toEpochDay());
				out.writeVarLong(dt.toLocalTime().toNanoOfDay());
			} else {
				out.writeLong(dt.toLocalDate().toEpochDay());
				out.writeLong(dt.toLocalTime().toNanoOfDay());
			}
		} else if (value instanceof LocalTime t) {
			out.writeByte(SUB_LOCAL_TIME);
			if (useVarInt)
				out.writeVarLong(t.toNanoOfDay());
			else
				out.writeLong(t.toNanoOfDay());
		} else if (value instanceof OffsetDateTime odt) {
			out.writeByte(SUB_OFFSET_DATE_TIME);
			if (useVarInt) {
				// Stored as the instant plus its offset rather than as local fields; reading
				// rebuilds the same local date-time by applying the offset to the instant.
				out.writeVarLong(odt.toEpochSecond());
				out.writeVarInt(odt.getNano());
				// Offset seconds can be negative, for example -18000 for five hours behind UTC,
				// and under the ByteBuf adapter's varint a negative int fills all five bytes.
				out.writeVarInt(odt.getOffset().getTotalSeconds());
			} else {
				out.writeLong(odt.toEpochSecond());
				out.writeInt(odt.getNano());
				out.writeInt(odt.getOffset().getTotalSeconds());
			}
		} else if (value instanceof OffsetTime ot) {
			out.writeByte(SUB_OFFSET_TIME);
			if (useVarInt) {
				out.writeVarLong(ot.toLocalTime().toNanoOfDay());
				out.writeVarInt(ot.getOffset().getTotalSeconds());
			} else {
				out.writeLong(ot.toLocalTime().toNanoOfDay());
				out.writeInt(ot.getOffset().getTotalSeconds());
			}
		} else if (value instanceof ZonedDateTime zdt) {
			out.writeByte(SUB_ZONED_DATE_TIME);
			if (useVarInt) {
				out.writeVarLong(zdt.toEpochSecond());
				out.writeVarInt(zdt.getNano());
			} else {
				out.writeLong(zdt.toEpochSecond());
				out.writeInt(zdt.getNano());
			}
			// The zone id string comes after the numeric fields in both modes, so the reader takes
			// it last; an offset-style id such as +02:00 or a region id both pass through
			// ZoneId.of on reading.
			AonStrings.write(out, zdt.getZone().getId());
		} else {
			throw new IOException("Unsupported temporal type: " + value.getClass().getName());
		}
	}

	/** Reads a {@code TemporalTag} from {@link DataInput} using default {@link AonLimits}. */
	public static TemporalTag readTemporal(DataInput in, boolean useVarInt) throws IOException {
		// DEFAULT limits only bound the zone id string read in the zoned case.
		return readTemporal(new StreamAonInput(in), useVarInt, AonLimits.DEFAULT);
	}

	/** Reads a {@code TemporalTag} from {@link AonInput} with explicit limits. */
	public static TemporalTag readTemporal(AonInput in, boolean useVarInt, AonLimits limits) throws IOException {
		// Any sub-id other than 0 to 6 falls to the default case and throws IOException.
		int type = in.readByte();
		switch (type) {
			case SUB_INSTANT: {
				long epochSecond = useVarInt ? in.readVarLong() : in.readLong();
				int nano = useVarInt ? in.readVarInt() : in.readInt();
				// ofEpochSecond takes the nano as an adjustment, so an out-of-range nano carries
				// into the seconds rather than failing.
				return new TemporalTag(Instant.ofEpochSecond(epochSecond, nano));
			}
			case SUB_LOCAL_DATE: {
				long epochDay = useVarInt ? in.readVarLong() : in.readLong();
				return new TemporalTag(LocalDate.ofEpochDay(epochDay));
			}
			case SUB_LOCAL_DATE_TIME: {
				long epochDay = useVarInt ? in.readVarLong() : in.readLong();
				long nanoOfDay = useVarInt ? in.readVarLong() : in.readLong();
				// LocalTime.ofNanoOfDay throws DateTimeException when the value is outside one
				// day's nanoseconds.
				return new TemporalTag(LocalDateTime.of(LocalDate.ofEpochDay(epochDay), LocalTime.ofNanoOfDay(nanoOfDay)));
			}
			case SUB_LOCAL_TIME: {
				long nanoOfDay = useVarInt ? in.readVarLong() : in.readLong();
				return new TemporalTag(LocalTime.ofNanoOfDay(nanoOfDay));
			}
			case SUB_OFFSET_DATE_TIME: {
				long epochSecond = useVarInt ? in.readVarLong() : in.readLong();
				int nano = useVarInt ? in.readVarInt() : in.readInt();
				int offsetSecs = useVarInt ? in.readVarInt() : in.readInt();
				// ZoneOffset.ofTotalSeconds throws for offsets beyond eighteen hours either way.
				return new TemporalTag(OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond, nano), ZoneOffset.ofTotalSeconds(offsetSecs)));
			}
			case SUB_OFFSET_TIME: {
				long nanoOfDay = useVarInt ? in.readVarLong() : in.readLong();
				int offsetSecs = useVarInt ? in.readVarInt() : in.readInt();
				return new TemporalTag(OffsetTime.of(LocalTime.ofNanoOfDay(nanoOfDay), ZoneOffset.ofTotalSeconds(offsetSecs)));
			}
			case SUB_ZONED_DATE_TIME: {
				long epochSecond = useVarInt ? in.readVarLong() : in.readLong();
				int nano = useVarInt ? in.readVarInt() : in.readInt();
				String zoneId = AonStrings.read(in, limits);
				// ZoneId.of throws for an unknown id, and the instant is placed using that zone's
				// rules as known to the reading JVM.
				return new TemporalTag(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecond, nano), ZoneId.of(zoneId)));
			}
			default:
				throw new IOException("Unknown temporal sub-id: " + type);
		}
	}

	/** Converts to {@link Instant}. */
	public Instant asInstant() { return Instant.from(value); }
	/** Converts to {@link LocalDate}. */
	public LocalDate asLocalDate() { return LocalDate.from(value); }
	/** Converts to {@link LocalDateTime}. */
	public LocalDateTime asLocalDateTime() { return LocalDateTime.from(value); }
	/** Converts to {@link LocalTime}. */
	public LocalTime asLocalTime() { return LocalTime.from(value); }
	/** Converts to {@link OffsetDateTime}. */
	public OffsetDateTime asOffsetDateTime() { return OffsetDateTime.from(value); }
	/** Converts to {@link OffsetTime}. */
	public OffsetTime asOffsetTime() { return OffsetTime.from(value); }
	/** Converts to {@link ZonedDateTime}. */
	public ZonedDateTime asZonedDateTime() { return ZonedDateTime.from(value); }

	/**
	 * The text between the quotes is the ISO form that parse reads back with the matching sub-id.
	 */
	@Override
	public String toString() { return "\"" + value.toString() + "\""; }
}
