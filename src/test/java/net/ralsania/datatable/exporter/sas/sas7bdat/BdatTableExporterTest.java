/*
 * Writes tables with the SAS7BDAT exporter and reads them back with the Parso SasFileReader. It
 * checks the dataset name and label, the encoding, each column's name, label and format, and the
 * cell values.
 */
package net.ralsania.datatable.exporter.sas.sas7bdat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.epam.parso.SasFileReader;
import com.epam.parso.impl.SasFileReaderImpl;

import net.ralsania.datatable.exporter.sas.TestTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BdatTableExporterTest {
    @TempDir
    Path dir;

    /**
     * aColumns holds the expected "name|label|format" texts of the columns read back, not indices
     * to export.
     */
    private Object[][] export(final TestTable aTable, final Map<Property, String> aProps, final String aEncoding,
        final String... aColumns) throws IOException {
        Path file = dir.resolve("people.sas7bdat");
        // Only columns 0, 1 and 2 are exported, so a fourth column such as "skipped" never reaches
        // the file.
        new BdatTableExporter().export(aTable, null, aProps, file, 0, 1, 2);
        try (InputStream in = Files.newInputStream(file)) {
            SasFileReader reader = new SasFileReaderImpl(in);
            assertEquals("people", reader.getSasFileProperties().getName());
            assertEquals("people label", reader.getSasFileProperties().getFileLabel());
            assertEquals(aEncoding, reader.getSasFileProperties().getEncoding());
            assertArrayEquals(aColumns, reader.getColumns().stream()
                .map(c -> c.getName() + "|" + c.getLabel() + "|" + c.getFormat()).toArray());
            return reader.readAll();
        }
    }

    @Test
    void exportIsReadBackOverSeveralDataPages() throws IOException {
        TestTable table = new TestTable("people").column("name", DataValueType.STRING, "Name", null)
            .column("amount", DataValueType.NUMBER, "Amount", "8.2")
            .column("code", DataValueType.NUMBER, null, "BEST12.")
            .column("skipped", DataValueType.NUMBER, null, null)
            .row("Zoë", 1.5, 1.0, 0.0).row(null, null, new MissingValue((byte) 'B'), 0.0);
        // 8000 rows, enough that the data spans several pages.
        for (int i = 2; i < 8000; i++) {
            table.row("p" + i, i * 0.25, (double) i, 0.0);
        }
        Object[][] rows = export(table, Map.of(), "UTF-8", "name|Name|", "amount|Amount|8.2", "code||BEST12.");
        assertEquals(8000, rows.length);
        // Whole numbers in the BEST12. column are expected back as Long (1L), while 1.5 stays a
        // Double.
        assertArrayEquals(new Object[] {"Zoë", 1.5, 1L}, rows[0]);
        // A null string, a null number and the coded missing value .B are all expected back as
        // null.
        assertArrayEquals(new Object[] {null, null, null}, rows[1]);
        assertArrayEquals(new Object[] {"p7999", 1999.75, 7999L}, rows[7999]);
    }

    @Test
    void latin1CharsetRoundTrips() throws IOException {
        TestTable table = new TestTable("people").column("name", DataValueType.STRING, "Prénom", null)
            .column("n", DataValueType.NUMBER, null, null).column("m", DataValueType.NUMBER, null, null)
            .row("Zoë Ünal", 1.0, 2.0);
        // With the ISO-8859-1 charset option, the header's encoding and the non-ASCII label and
        // value must round-trip.
        Object[][] rows = export(table, Map.of(BdatTableExporter.CHARSET, "ISO-8859-1"), "ISO-8859-1",
            "name|Prénom|", "n||", "m||");
        assertEquals("Zoë Ünal", rows[0][0]);
    }
}
