/*
 * Reads a whole file into records of string values with a character-by-character state machine,
 * and formats one record as a line. read undoes the quoting that line applies, including line
 * breaks inside quoted values.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The CSV form of data tables (RFC 4180): a value holding a comma, quote or line break is quoted,
 * with its quotes doubled.
 */
public class CsvUtils {

    public static List<List<String>> read(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        // True inside a quoted section. A quote in the middle of an unquoted value also opens one,
        // so a"b"c reads as abc.
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') {
                    value.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append(c);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(value.toString());
                value.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(value.toString());
                value.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                value.append(c);
            }
        }
        // Keeps a last record that lacks a trailing line break; a file ending in a break adds no
        // empty record. A final line holding only "" is also dropped by this test.
        if (value.length() > 0 || !record.isEmpty()) {
            record.add(value.toString());
            records.add(record);
        }
        return records;
    }

    /**
     * A value is quoted only when it holds a comma, quote, CR or LF: [a, b"c] gives a,"b""c"
     * followed by LF. Every line ends with LF.
     */
    public static String line(List<String> values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (i > 0) {
                line.append(',');
            }
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                line.append(value);
            }
        }
        return line.append('\n').toString();
    }
}
