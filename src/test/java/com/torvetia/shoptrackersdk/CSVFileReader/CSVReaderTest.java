/*
 * Writes small CSV files into a temporary folder and checks CSVReader's exact output text and its
 * row count.
 */
package com.torvetia.shoptrackersdk.CSVFileReader;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CSVReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void removeCSVFileColumnsKeepsTheNamedColumnsInOrderAndAddsTheAccount() throws Exception {
        // The quoted comma in the Buyer Name field must not shift the later columns. The Title
        // field, with its comma and doubled quotes, must come back re-quoted.
        String path = write("in.csv", "Order Date,Buyer Name,Title,Quantity\n"
                + "01/02/25,\"Doe, Jane\",\"Lamp, \"\"LED\"\"\",2\n"
                + "01/03/25,Jo,Pen,1\n");
        String output = new File(folder.getRoot(), "out.csv").getPath();

        // No Such Column is passed over, so each line holds the three columns found in this order
        // plus the account column.
        new CSVReader().removeCSVFileColumns(path, new String[]{"Quantity", "No Such Column", "Title", "Order Date"}, output, "hash1");

        assertEquals("Quantity,Title,Order Date,AmazonUserIdSHA1\r\n"
                + "2,\"Lamp, \"\"LED\"\"\",01/02/25,hash1\r\n"
                + "1,Pen,01/03/25,hash1\r\n", new String(Files.readAllBytes(new File(output).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void getNumberOfRowsCountsTheRecordsBelowTheHeader() throws Exception {
        // The quoted line break stays inside one field and each CRLF counts as one break. The
        // trailing blank line adds no record, so three records less the header give 2.
        String path = write("rows.csv", "Order Date,Title\r\n01/02/25,\"two\nlines, one field\"\r\n01/03/25,Pen\r\n\r\n");

        assertEquals(2, new CSVReader().getNumberOfRows(path));
    }
}
