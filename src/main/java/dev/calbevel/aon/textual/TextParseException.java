/*
 * Checked IOException for malformed text that records the 1-based line and column where parsing
 * stopped, plus a short excerpt around that point.
 */
package dev.calbevel.aon.textual;

import java.io.IOException;

public class TextParseException extends IOException {
    private final int line;
    private final int column;
    private final String excerpt;

    public TextParseException(String message, int line, int column, String excerpt) {
        super(message + " at line " + line + " column " + column);
        this.line = line;
        this.column = column;
        this.excerpt = excerpt;
    }

    public int getLine() { return line; }
    public int getColumn() { return column; }
    public String getExcerpt() { return excerpt; }
}
