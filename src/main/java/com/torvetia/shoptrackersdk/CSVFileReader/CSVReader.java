/*
 * Parses a CSV file character by character into a list of records, each a list of field strings,
 * then counts its data rows or writes a trimmed copy. Both public methods read the whole file into
 * memory through readRecords before doing anything else. Fields in double quotes keep commas, CR,
 * LF and doubled quotes as literal text. removeCSVFileColumns picks columns by their header name,
 * adds one fixed column at the end, re-quotes fields through quote, and writes UTF-8 lines ending
 * in CRLF.
 */
package com.torvetia.shoptrackersdk.CSVFileReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Amazon order report as CSV: fields in double quotes may hold commas, line breaks and
 * doubled quotes.
 */
public class CSVReader {
    // Header of the column that removeCSVFileColumns adds with the hashed account id.
    private static final String USER_COLUMN = "AmazonUserIdSHA1";

    /** The number of data rows below the header. */
    public int getNumberOfRows(String path) throws IOException {
        // Blank lines never become records, so the first record is the header. Math.max keeps the
        // count at 0 for an empty file. Example: a header, two data rows (one holding a quoted
        // line break) and a trailing blank line give 3 records, and the method returns 2.
        return Math.max(readRecords(path).size() - 1, 0);
    }

    /**
     * Writes to outputPath a copy of the CSV at path with only the named columns, in the order
     * given (a name the file lacks is passed over), and userParam as one more column on each row.
     */
    public void removeCSVFileColumns(String path, String[] columns, String outputPath, String userParam) throws IOException {
        List<List<String>> records = readRecords(path);
        // With an empty file nothing is kept and the write loop never runs, so outputPath is
        // created empty.
        List<String> header = records.isEmpty() ? new ArrayList<String>() : records.get(0);
        List<Integer> kept = new ArrayList<>();
        for (String column : columns) {
            // indexOf returns the first matching header, so a duplicated header name always
            // resolves to its first column. A name listed twice in columns is written twice.
            int index = header.indexOf(column);
            if (index >= 0) {
                kept.add(index);
            }
        }

        // FileOutputStream creates or truncates outputPath. try-with-resources closes the writer,
        // which also flushes it.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(outputPath), StandardCharsets.UTF_8)) {
            for (int row = 0; row < records.size(); row++) {
                List<String> record = records.get(row);
                StringBuilder line = new StringBuilder();
                for (int index : kept) {
                    // A row with fewer fields than the header gets an empty field here instead of
                    // an IndexOutOfBoundsException.
                    line.append(quote(index < record.size() ? record.get(index) : "")).append(',');
                }
                // Row 0 is the header, so it gets the column name. Every data row gets the same
                // userParam, and a null userParam is written as an empty field.
                line.append(quote(row == 0 ? USER_COLUMN : userParam)).append("\r\n");
                out.write(line.toString());
            }
        }
    }

    private List<List<String>> readRecords(String path) throws IOException {
        List<List<String>> records = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            List<String> record = new ArrayList<>();
            StringBuilder field = new StringBuilder();
            // quoted is true between an opening quote and its closing quote. While it is set,
            // commas and line breaks are field text.
            boolean quoted = false;
            // blank stays true until the current line shows a comma or a quote. It lets a line
            // that holds only "" still count as a record.
            boolean blank = true;
            int c;
            while ((c = in.read()) != -1) {
                if (quoted) {
                    if (c != '"') {
                        field.append((char) c);
                    } else {
                        // Peeks one character to tell a doubled quote from a closing one. For
                        // example, "Lamp, ""LED""" reads as Lamp, "LED".
                        in.mark(1);
                        if (in.read() == '"') {
                            field.append('"');
                        } else {
                            // Puts the peeked character back so the unquoted branch handles it,
                            // for example the comma after a closing quote. At end of input the
                            // peek reads -1 and reset leaves the stream at its end.
                            in.reset();
                            quoted = false;
                        }
                    }
                } else if (c == '"') {
                    // A quote opens quoting even in the middle of an unquoted field; the text
                    // before it stays in the field.
                    quoted = true;
                    blank = false;
                } else if (c == ',') {
                    record.add(field.toString());
                    field.setLength(0);
                    blank = false;
                } else if (c == '\n' || c == '\r') {
                    // For CRLF, the CR ends the record. The LF then finds blank true and an empty
                    // field, so no extra record is made; empty lines are skipped the same way.
                    if (!blank || field.length() > 0) {
                        record.add(field.toString());
                        records.add(record);
                    }
                    record = new ArrayList<>();
                    field.setLength(0);
                    blank = true;
                } else {
                    field.append((char) c);
                }
            }
            // Keeps the last record when the file does not end with a line break.
            if (!blank || field.length() > 0) {
                record.add(field.toString());
                records.add(record);
            }
        }
        return records;
    }

    /**
     * A null field becomes an empty string.
     */
    private static String quote(String field) {
        if (field == null) {
            return "";
        }
        // Quotes only a field that would otherwise split or break the line, doubling its inner
        // quotes. Example: Lamp, "LED" becomes "Lamp, ""LED""".
        if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }
}
