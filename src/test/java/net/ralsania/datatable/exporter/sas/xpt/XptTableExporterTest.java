/*
 * Checks the XPT exporter end to end by writing small tables into a temporary directory and
 * reading back the bytes, the member names and the progress events. One test checks the
 * observation bytes and the 80-byte record layout. One appends a second member and expects a name
 * clash to fail without changing the file. One checks progress events by row block, and that a
 * listener can abort the export.
 */
package net.ralsania.datatable.exporter.sas.xpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.sas.TestTable;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XptTableExporterTest {
    @TempDir
    Path dir;

    /**
     * Three rows cover a plain value, a null string with the tagged missing value .A, and a null
     * number, which the writer stores as the missing value dot.
     */
    private static TestTable table(final String aName) {
        return new TestTable(aName).column("name", DataValueType.STRING, null, null)
            .column("x", DataValueType.NUMBER, "Value", "8.2")
            .row("a", 1.0).row(null, new MissingValue((byte) 'A')).row("c", null);
    }

    @Test
    void exportWritesNumbersAndMissingValues() throws IOException {
        Path file = dir.resolve("people.xpt");
        new XptTableExporter().export(table("people"), null, Map.of(), file);
        assertEquals(List.of("people"), XptMemberNames.read(file));
        byte[] bytes = Files.readAllBytes(file);
        // The match starts 20 bytes into the 80-byte OBS header record, so adding 60 lands on the
        // first observation byte; each row is 1 name byte plus an 8-byte number.
        int obs = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("OBS     HEADER") + 60;
        // "a", 1.0 as an IBM double; blank, .A; "c", .
        assertArrayEquals(new byte[] {'a', 0x41, 0x10, 0, 0, 0, 0, 0, 0, ' ', 'A', 0, 0, 0, 0, 0, 0, 0, 'c', '.'},
            Arrays.copyOfRange(bytes, obs, obs + 20));
        // The writer blank-pads the last observation record, so the file ends on a whole record.
        assertEquals(0, bytes.length % 80);
    }

    @Test
    void appendAddsAMemberAndRefusesAClash() throws IOException {
        Path file = dir.resolve("study.xpt");
        new XptTableExporter().export(table("people"), null, Map.of(), file);
        new XptTableExporter().export(table("visits_2024"), null, Map.of(XptTableExporter.APPEND, "true"), file);
        // Member names are cut to 8 characters, so "visits_2024" is stored as "visits_2".
        assertEquals(List.of("people", "visits_2"), XptMemberNames.read(file));
        byte[] before = Files.readAllBytes(file);
        // "VISITS_2025" also cuts to "VISITS_2"; the test expects this to clash with "visits_2"
        // despite the different case.
        assertThrows(IOException.class, () -> new XptTableExporter().export(table("VISITS_2025"), null,
            Map.of(XptTableExporter.APPEND, "true"), file));
        assertArrayEquals(before, Files.readAllBytes(file));
    }

    @Test
    void listenersSeeProgressAndCanAbort() throws IOException {
        TestTable table = table("t").row("d", 2.0).row("e", 3.0);
        XptTableExporter exporter = new XptTableExporter();
        // With blocks of 2, the five rows give ROW_EXPORTED at rows 2 and 4 only, then EXPORT_DONE
        // at 5.
        exporter.setEventBlockSize(2);
        List<String> seen = new ArrayList<>();
        exporter.addProgressListener(e -> seen.add(e.getType() + "@" + e.getRow()));
        exporter.export(table, null, Map.of(), dir.resolve("t.xpt"));
        assertEquals(List.of("EXPORT_STARTED@0", "METADATA_EXPORTED@0", "ROW_EXPORTED@2", "ROW_EXPORTED@4",
            "EXPORT_DONE@5"), seen);

        seen.clear();
        // The first listener stays registered and keeps recording, so the abort at the first row
        // block shows up as EXPORT_FAILED.
        exporter.addProgressListener(e -> e.setAbort(e.getType() == EventType.ROW_EXPORTED));
        assertThrows(IOException.class, () -> exporter.export(table, null, Map.of(), dir.resolve("u.xpt")));
        assertEquals(List.of("EXPORT_STARTED@0", "METADATA_EXPORTED@0", "ROW_EXPORTED@2", "EXPORT_FAILED@0"), seen);
    }
}
