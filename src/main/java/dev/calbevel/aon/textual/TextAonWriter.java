/*
 * Serializes a Tag tree back into the text notation read by TextAonReader, either indented across
 * lines or compact on one line. Every public entry point funnels into the recursive writeTag.
 * writeTag appends into one shared StringBuilder and keeps a deque of compound keys from the root
 * down to the entry being written. In pretty mode a caller-supplied function receives a copy of
 * that key path for each compound entry and may return comment lines to place above it. Scalars
 * carry type suffixes, and strings, UUIDs and temporals are quoted, so the reader can recover
 * their types.
 */
package dev.calbevel.aon.textual;

import dev.calbevel.aon.Tag;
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public class TextAonWriter {

    /**
     * Comment callback that returns null for every path, so no comment lines are written.
     */
    private static final Function<List<String>, List<String>> NO_COMMENTS = path -> null;

    /**
     * Serializes a Tag to an indented, multi-line string without comments.
     */
    public static String write(Tag tag) {
        return write(tag, NO_COMMENTS);
    }

    /**
     * Serializes a Tag to an indented, multi-line string, invoking {@code comments}
     * with the key path of each compound entry and emitting the returned
     * lines as {@code // } comment lines above the entry.
     */
    public static String write(Tag tag, Function<List<String>, List<String>> comments) {
        StringBuilder sb = new StringBuilder();
        writeTag(tag, sb, 0, true, comments, new ArrayDeque<>());
        return sb.toString();
    }

    /**
     * Serializes a Tag to a compact, single-line string without
     * newlines or indentation. (Comments are not included.)
     */
    public static String writeCompact(Tag tag) {
        StringBuilder sb = new StringBuilder();
        writeTag(tag, sb, 0, false, NO_COMMENTS, new ArrayDeque<>());
        return sb.toString();
    }

    /**
     * Always wraps the value in double quotes. Control characters without a named escape become a
     * u escape with four lowercase hex digits, so 0x01 is written with digits 0001, which the
     * reader decodes back. Characters from 0x20 upward, including non-ASCII, are copied unchanged.
     */
    static void escape(String value, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '"' -> sb.append("\\\"");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) {
                        sb.append("\\u").append("%04x".formatted((int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
    }

    /**
     * Keys made of one or more ASCII letters, digits or underscores are written bare. Any other
     * key, including the empty one, is quoted, so keys containing spaces or ':' read back intact.
     */
    private static final Pattern PLAIN_KEY = Pattern.compile("^[a-zA-Z0-9_]+$");

    /**
     * The indent argument is the nesting depth, two spaces per level in pretty mode. The path
     * deque holds the keys of enclosing compound entries. List elements add nothing to it, so
     * entries inside a list item are reported with the path of the key that holds the list.
     */
    private static void writeTag(Tag tag, StringBuilder sb, int indent, boolean pretty, Function<List<String>, List<String>> comments, Deque<String> path) {
        if (tag instanceof DataTag dataTag) {
            sb.append("{");
            if (pretty) sb.append("\n");

            Map<String, Tag> value = dataTag.getValue();
            int i = 0;
            for (Map.Entry<String, Tag> entry : value.entrySet()) {
                path.addLast(entry.getKey());

                if (pretty) {
                    // A copy is passed so the callback cannot observe later pushes and pops; a
                    // null result means no comment lines.
                    List<String> lines = comments.apply(List.copyOf(path));
                    if (lines != null) {
                        for (String line : lines) {
                            sb.append("  ".repeat(indent + 1)).append("// ").append(line).append("\n");
                        }
                    }

                    sb.append("  ".repeat(indent + 1));
                }

                if (PLAIN_KEY.matcher(entry.getKey()).matches()) {
                    sb.append(entry.getKey());
                } else {
                    escape(entry.getKey(), sb);
                }

                sb.append(pretty ? ": " : ":");
                writeTag(entry.getValue(), sb, indent + 1, pretty, comments, path);
                // Popped after the recursive call so the path is back to the parent's keys before
                // the next sibling.
                path.removeLast();

                // A comma follows every entry except the last, counted by i against the map size.
                if (i < value.size() - 1) sb.append(",");
                if (pretty) sb.append("\n");
                i++;
            }

            if (pretty) sb.append("  ".repeat(indent));
            sb.append("}");
        } else if (tag instanceof ListTag<?> list) {
            sb.append("[");
            if (pretty) sb.append("\n");

            for (int i = 0; i < list.size(); i++) {
                if (pretty) sb.append("  ".repeat(indent + 1));
                writeTag(list.getValue().get(i), sb, indent + 1, pretty, comments, path);

                if (i < list.size() - 1) sb.append(",");
                if (pretty) sb.append("\n");
            }

            if (pretty) sb.append("  ".repeat(indent));
            sb.append("]");
        } else if (tag instanceof ByteTag t) {
            sb.append(t.getValue()).append("b");
        } else if (tag instanceof ShortTag t) {
            sb.append(t.getValue()).append("s");
        } else if (tag instanceof IntTag t) {
            // Ints carry no suffix; the reader infers an IntTag from plain digits that fit in an
            // int.
            sb.append(t.getValue());
        } else if (tag instanceof LongTag t) {
            sb.append(t.getValue()).append("L");
        } else if (tag instanceof FloatTag t) {
            sb.append(t.getValue()).append("f");
        } else if (tag instanceof DoubleTag t) {
            // The d suffix makes the reader pick DoubleTag explicitly, so 2.0 is written 2.0d.
            sb.append(t.getValue()).append("d");
        } else if (tag instanceof BigIntegerTag t) {
            sb.append(t.getValue()).append("I");
        } else if (tag instanceof BigDecimalTag t) {
            sb.append(t.getValue()).append("D");
        } else if (tag instanceof BooleanTag t) {
            sb.append(t.getValue());
        } else if (tag instanceof BinaryTag t) {
            sb.append("[B;");
            byte[] arr = t.getValue();
            for (int i = 0; i < arr.length; i++) {
                // In pretty mode each element is preceded by a space, giving for example [B; 1b,
                // 2b].
                sb.append(pretty ? " " : "").append(arr[i]).append("b");
                if (i < arr.length - 1) sb.append(",");
            }
            sb.append("]");
        } else if (tag instanceof IntArrayTag t) {
            sb.append("[I;");
            int[] arr = t.getValue();
            for (int i = 0; i < arr.length; i++) {
                sb.append(pretty ? " " : "").append(arr[i]);
                if (i < arr.length - 1) sb.append(",");
            }
            sb.append("]");
        } else if (tag instanceof LongArrayTag t) {
            sb.append("[L;");
            long[] arr = t.getValue();
            for (int i = 0; i < arr.length; i++) {
                sb.append(pretty ? " " : "").append(arr[i]).append("L");
                if (i < arr.length - 1) sb.append(",");
            }
            sb.append("]");
        } else if (tag instanceof TemporalTag t) {
            // Because sb.append returns the builder, the 't' prefix lands right before the opening
            // quote, giving t"subId:value" in the form the reader splits at the first ':'.
            escape("%d:%s".formatted(t.subId(), t.getValue()), sb.append('t'));
        } else if (tag instanceof UUIDTag t) {
            escape(t.getValue().toString(), sb.append('u'));
        } else if (tag instanceof StringTag t) {
            escape(t.getValue(), sb);
        } else {
            // Any other Tag type is written as its quoted toString, which reads back as a
            // StringTag.
            escape(tag.toString(), sb);
        }
    }
}
