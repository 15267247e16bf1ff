/*
 * Parses a text notation into a Tag tree by recursive descent over one string, with a single
 * cursor shared by every parse method. The static read entry point builds a reader and dispatches
 * on the first significant character through parseValue. It turns any parse or conversion failure
 * into a TextParseException that carries a line, a column and an excerpt. All token reads go
 * through hasNext, peek and pop, which first skip whitespace and line or block comments, so each
 * method leaves the cursor just past what it consumed. Compounds, lists and primitive arrays
 * recurse into parseValue or parsePrimitive for their elements.
 */
package dev.calbevel.aon.textual;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.TagException;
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
import dev.calbevel.aon.tags.NumberTag;
import dev.calbevel.aon.tags.ShortTag;
import dev.calbevel.aon.tags.StringTag;
import dev.calbevel.aon.tags.TemporalTag;
import dev.calbevel.aon.tags.UUIDTag;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TextAonReader {
    private final String text;
    /**
     * Index of the next unread character; every parse method advances it, and it is the offset
     * recorded in each ParseError.
     */
    private int pos;

    public TextAonReader(String text) {
        this.text = text;
        this.pos = 0;
    }

    /**
     * Input that is empty or holds only whitespace and comments yields an empty DataTag rather
     * than an error, and text after the first complete value is not read. Failures from number,
     * UUID or temporal parsing, and from charAt past the end, carry no offset, so they are
     * reported at the end of the text.
     */
    public static Tag read(String text) throws IOException {
        try {
            TextAonReader reader = new TextAonReader(text);
            if (!reader.hasNext()) return new DataTag();
            return reader.parseValue();
        } catch (ParseError e) {
            throw toParseException(text, e);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | TagException | DateTimeParseException e) {
            throw toParseException(text, new ParseError(e.getMessage() != null ? e.getMessage() : e.toString(), text.length()));
        }
    }

    private static TextParseException toParseException(String text, ParseError e) {
        int line = 1;
        int col = 1;
        int limit = Math.min(e.position, text.length());
        for (int i = 0; i < limit; i++) {
            if (text.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        int excerptStart = Math.max(0, limit - 20);
        int excerptEnd = Math.min(text.length(), limit + 20);
        String excerpt = text.substring(excerptStart, excerptEnd);
        return new TextParseException(e.getMessage(), line, col, excerpt);
    }

    /**
     * Unchecked failure carrying the offset where parsing stopped; it unwinds the recursive calls
     * and is caught only in read.
     */
    private static final class ParseError extends RuntimeException {
        final int position;
        ParseError(String message, int position) {
            super(message);
            this.position = position;
        }
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '/' && pos + 1 < text.length()) {
                if (text.charAt(pos + 1) == '/') {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (text.charAt(pos + 1) == '*') {
                    pos += 2;
                    while (pos + 1 < text.length() && !(text.charAt(pos) == '*' && text.charAt(pos + 1) == '/')) {
                        pos++;
                    }
                    pos += 2;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    private boolean hasNext() {
        skipWhitespace();
        return pos < text.length();
    }

    /**
     * Callers check hasNext first; at end of input charAt throws StringIndexOutOfBoundsException,
     * which read converts into a TextParseException.
     */
    private char peek() {
        skipWhitespace();
        return text.charAt(pos);
    }

    private char pop() {
        skipWhitespace();
        return text.charAt(pos++);
    }

    private Tag parseValue() {
        if (!hasNext()) throw new ParseError("Unexpected end of input", pos);

        char c = peek();

        // A value cannot start with a structural delimiter.
        if (c == '}' || c == ']' || c == ',' || c == ':') {
            throw new ParseError("Unexpected character '" + c + "'", pos);
        }

        if (c == '{') return parseCompound();
        if (c == '[') return parseListOrArray();
        if (c == '"' || c == '\'') return new StringTag(parseString());

        // Quoted prefixed literals: t"<subId>:<value>" or u"<uuid>"
        if ((c == 't' || c == 'u') && pos + 1 < text.length() && isQuote(text.charAt(pos + 1))) {
            // The prefix test reads pos + 1 directly, which works because peek has already moved
            // pos onto the 't' or 'u'. A bare word starting with t or u and not followed by a
            // quote falls through to parsePrimitive. For example, t"3:abc" yields the subId 3 and
            // the value "abc", and the subId must be a decimal int.
            char kind = pop();
            String body = parseString();
            if (kind == 'u') return new UUIDTag(UUID.fromString(body));

            int colon = body.indexOf(':');
            // The reported offset is already past the closing quote.
            if (colon < 0) throw new ParseError("Malformed temporal literal: " + body, pos);

            return TemporalTag.parse(
                Integer.parseInt(body, 0, colon, 10),
                body.substring(colon + 1)
            );
        }

        // Fall back to primitive handling (numbers, booleans, or raw text)
        return parsePrimitive();
    }

    private static boolean isQuote(char c) { return c == '"' || c == '\''; }


    /**
     * Entries are a key, ':' and a value, and the separating comma is optional, so both "{a:1,}"
     * and "{a:1 b:2}" are accepted. Keys may be quoted or bare. The loop also exits at end of
     * input, which is then reported as an unterminated compound.
     */
    private DataTag parseCompound() {
        pop(); // consume '{'
        DataTag tag = new DataTag();

        while (hasNext() && peek() != '}') {
            String key = parseUnquotedOrQuotedString();
            if (peek() != ':') throw new ParseError("Expected ':'", pos);
            pop(); // consume ':'

            Tag val = parseValue();
            tag.set(key, val);

            if (hasNext() && peek() == ',') pop();
        }

        if (!hasNext() || peek() != '}') throw new ParseError("Unterminated compound", pos);
        pop(); // consume '}'
        return tag;
    }

    /**
     * The array check reads pos directly and relies on the preceding peek having put it on the
     * '['. The three prefix characters must be adjacent and the letter uppercase, so "[ B;1]" or
     * "[b;1]" parse as an ordinary list. As in compounds, commas between elements are optional.
     */
    private Tag parseListOrArray() {
        // Look ahead to see if it's a primitive array [B;...], [I;...], [L;...]
        if (pos + 2 < text.length() && text.charAt(pos) == '[' && text.charAt(pos + 2) == ';') {
            char type = text.charAt(pos + 1);
            if (type == 'B' || type == 'I' || type == 'L') {
                pos += 3; // consume the "[X;" prefix
                return parsePrimitiveArray(type);
            }
        }

        // Otherwise, it's a normal list
        pop(); // consume '['
        ListTag<Tag> list = new ListTag<>();

        while (hasNext() && peek() != ']') {
            Tag val = parseValue();
            // If addTag throws IllegalArgumentException for an element, it is rethrown with the
            // current offset so the error points into the list.
            try {
                list.addTag(val);
            } catch (IllegalArgumentException e) {
                throw new ParseError(e.getMessage(), pos);
            }
            if (hasNext() && peek() == ',') pop();
        }

        if (!hasNext() || peek() != ']') throw new ParseError("Unterminated list", pos);
        pop(); // consume ']'
        return list;
    }

    /**
     * Elements go through parsePrimitive, so type suffixes are accepted, and each must be a
     * NumberTag. Values are then narrowed to the array's element type, so a 300 that passes the
     * check is stored in a [B; array as (byte) 300 = 44.
     */
    private Tag parsePrimitiveArray(char type) {
        List<Number> list = new ArrayList<>();
        while (hasNext() && peek() != ']') {
            Tag t = parsePrimitive();
            if (!(t instanceof NumberTag nt)) throw new ParseError("Expected number in primitive array, got " + t, pos);
            list.add((Number) nt.getValue());
            if (hasNext() && peek() == ',') pop();
        }
        if (!hasNext() || peek() != ']') throw new ParseError("Unterminated array", pos);
        pop(); // consume ']'

        if (type == 'B') {
            byte[] arr = new byte[list.size()];
            for(int i=0; i<list.size(); i++) arr[i] = list.get(i).byteValue();
            return new BinaryTag(arr);
        } else if (type == 'I') {
            int[] arr = new int[list.size()];
            for(int i=0; i<list.size(); i++) arr[i] = list.get(i).intValue();
            return new IntArrayTag(arr);
        } else {
            long[] arr = new long[list.size()];
            for(int i=0; i<list.size(); i++) arr[i] = list.get(i).longValue();
            return new LongArrayTag(arr);
        }
    }

    /**
     * Returns "" at end of input or when the cursor sits on a delimiter. A bare token runs until
     * ':', ',', '}', ']' or whitespace, so '{', '[' and '/' stay inside it. No whitespace skip
     * happens within the loop, so a comment written directly after a token joins the token.
     */
    private String parseUnquotedOrQuotedString() {
        if (!hasNext()) return "";
        char c = peek();
        if (c == '"' || c == '\'') return parseString();

        int start = pos;
        while (pos < text.length() && text.charAt(pos) != ':' && text.charAt(pos) != ',' &&
                text.charAt(pos) != '}' && text.charAt(pos) != ']' &&
                !Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    /**
     * Either quote character may open a string, and only the same character closes it, so the
     * other one appears literally. Unknown escapes keep the escaped character, which covers
     * backslash and both quotes. The u escape takes exactly four hex digits; non-hex digits raise
     * NumberFormatException, which read reports at the end of the text.
     */
    private String parseString() {
        char quote = pop();
        StringBuilder sb = new StringBuilder();

        while (pos < text.length()) {
            char c = text.charAt(pos++);

            if (c == quote) return sb.toString();

            if (c == '\\') {
                if (pos >= text.length()) throw new ParseError("Trailing escape", pos);
                char esc = text.charAt(pos++);
                switch (esc) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw new ParseError("Truncated \\u escape", pos);
                        sb.append((char) Integer.parseInt(text, pos, pos + 4, 16));
                        pos += 4;
                    }
                    default -> sb.append(esc);
                }
            } else {
                sb.append(c);
            }
        }
        throw new ParseError("Unterminated string", pos);
    }

    private Tag parsePrimitive() {
        String val = parseUnquotedOrQuotedString();
        // Also reached for an empty token, for example a stray comma inside a primitive array,
        // which the array loop then rejects as not a number.
        if (val.isEmpty()) return new StringTag(val);

        if (val.equalsIgnoreCase("true")) return new BooleanTag(true);
        if (val.equalsIgnoreCase("false")) return new BooleanTag(false);

        char last = val.charAt(val.length() - 1);
        String body = val.substring(0, val.length() - 1);

        try {
            switch (last) {
                case 'b', 'B' -> {
                    return new ByteTag(Byte.parseByte(body));
                }
                case 's', 'S' -> {
                    return new ShortTag(Short.parseShort(body));
                }
                case 'l', 'L' -> {
                    return new LongTag(Long.parseLong(body));
                }
                case 'f', 'F' -> {
                    return new FloatTag(Float.parseFloat(body));
                }
                case 'd' -> {
                    return new DoubleTag(Double.parseDouble(body));
                }
                case 'D' -> {
                    return new BigDecimalTag(new BigDecimal(body));
                }
                case 'I' -> {
                    return new BigIntegerTag(new BigInteger(body));
                }
            }
        } catch (NumberFormatException ignored) {
            return new StringTag(val);
        }

        // No type suffix: infer double, int or long
        try {
            // A token without a suffix becomes a double when it contains '.', 'e' or 'E', and a
            // long otherwise; "hello" contains 'e' but fails parseDouble, so it stays a string.
            if (val.indexOf('.') >= 0 || val.indexOf('e') >= 0 || val.indexOf('E') >= 0) {
                return new DoubleTag(Double.parseDouble(val));
            }
            long asLong = Long.parseLong(val);
            // A long that survives the int round trip becomes an IntTag: 42 does, while 3000000000
            // casts to a different int and stays a LongTag.
            return (asLong == (int) asLong) ? new IntTag((int) asLong) : new LongTag(asLong);
        } catch (NumberFormatException e) {
            return new StringTag(val);
        }
    }
}
