/*
 * Checks that each SAS supplier returns its exporter only for its own file names or file infos. It
 * also checks that bad tables and bad options make either exporter throw IOException before any
 * file is written, so the temporary directory stays empty.
 */
package net.ralsania.datatable.exporter.sas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.exporter.sas.sas7bdat.BdatExporterSupplier;
import net.ralsania.datatable.exporter.sas.sas7bdat.BdatTableExporter;
import net.ralsania.datatable.exporter.sas.xpt.XptExporterSupplier;
import net.ralsania.datatable.exporter.sas.xpt.XptTableExporter;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuppliersAndLimitsTest {
    @TempDir
    Path dir;

    @Test
    void suppliersServeTheirFileNamesAndInfos() {
        BdatExporterSupplier bdat = new BdatExporterSupplier();
        XptExporterSupplier xpt = new XptExporterSupplier();
        // The extension matches regardless of case: "SAS7BDAT" in capitals is still served.
        assertInstanceOf(BdatTableExporter.class, bdat.getDataTableExporter("out.SAS7BDAT", null));
        assertInstanceOf(XptTableExporter.class, xpt.getDataTableExporter("out.xpt", null));
        // A given file info decides over the name, so a ".csv" name is served with the XPT info.
        assertInstanceOf(XptTableExporter.class, xpt.getDataTableExporter("out.csv", XptExporterSupplier.FI_XPT));
        // A foreign file info gives null even though the name ends in ".xpt".
        assertNull(xpt.getDataTableExporter("out.xpt", BdatExporterSupplier.FI_BDAT));
        assertNull(bdat.getDataTableExporter("out.xpt", null));
        // A name without a dot has no extension and is not served.
        assertNull(xpt.getDataTableExporter("xpt", null));
    }

    /**
     * Expects an IOException, and expects that no file exists at the path afterwards.
     */
    private void assertFails(final IDataTableExporter aExporter, final TestTable aTable, final Map<Property, String> aProps,
        final String aFile) {
        Path file = dir.resolve(aFile);
        assertThrows(IOException.class, () -> aExporter.export(aTable, null, aProps, file));
        assertFalse(file.toFile().exists());
    }

    @Test
    void limitRulesFailBeforeAnythingIsWritten() {
        // A name of one space is blank and counts as no name for both exporters.
        TestTable empty = new TestTable("t").column(" ", DataValueType.NUMBER, null, null);
        assertFails(new XptTableExporter(), empty, Map.of(), "a.xpt");
        assertFails(new BdatTableExporter(), empty, Map.of(), "a.sas7bdat");

        // Cut to the 8-character XPT name limit and lower-cased, both names become "measure0", so
        // they clash.
        TestTable clashXpt = new TestTable("t").column("Measure01", DataValueType.NUMBER, null, null)
            .column("measure02", DataValueType.NUMBER, null, null);
        assertFails(new XptTableExporter(), clashXpt, Map.of(), "b.xpt");
        // This is 32 characters, the SAS7BDAT name limit. The two names below differ only in case
        // and past the limit.
        String longName = "a_variable_name_of_thirty_two_ch";
        TestTable clashBdat = new TestTable("t").column(longName + "1", DataValueType.NUMBER, null, null)
            .column(longName.toUpperCase() + "2", DataValueType.NUMBER, null, null);
        assertFails(new BdatTableExporter(), clashBdat, Map.of(), "b.sas7bdat");

        TestTable ok = new TestTable("t").column("x", DataValueType.NUMBER, null, null);
        // "données" holds a character outside ASCII, which the XPT dataset name must not.
        assertFails(new XptTableExporter(), ok, Map.of(XptTableExporter.DATASET_NAME, "données"), "c.xpt");
        assertFails(new XptTableExporter(), ok, Map.of(XptTableExporter.CHARSET, "no-such-charset"), "d.xpt");
        assertFails(new BdatTableExporter(), ok, Map.of(BdatTableExporter.CHARSET, "no-such-charset"), "d.sas7bdat");

        // Seventeen characters exceed XPT's 8, and STRICT_LIMITS "true" turns this into a failure.
        TestTable tooLong = new TestTable("t").column("longer_than_eight", DataValueType.NUMBER, null, null);
        assertFails(new XptTableExporter(), tooLong, Map.of(XptTableExporter.STRICT_LIMITS, "true"), "e.xpt");
        // 257 characters, one more than the SAS7BDAT label limit.
        TestTable labelTooLong = new TestTable("t").column("x", DataValueType.NUMBER, "l".repeat(257), null);
        assertFails(new BdatTableExporter(), labelTooLong, Map.of(BdatTableExporter.STRICT_LIMITS, "true"),
            "e.sas7bdat");
        assertTrue(dir.toFile().list().length == 0);
    }
}
