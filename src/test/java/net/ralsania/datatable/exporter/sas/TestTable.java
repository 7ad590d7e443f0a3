/*
 * Holds a test table in memory. column() appends metadata with the next index and a fixed length
 * of 8, and row() appends one array of cells. The table's label is its name plus " label", which
 * the SAS7BDAT round-trip test expects to read back.
 */
package net.ralsania.datatable.exporter.sas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.DataValueType;

/** A table held in memory, built column by column and row by row. */
public final class TestTable implements IDataTable {
    private final List<DataTableColumnMeta> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final String name;

    public TestTable(final String aName) {
        name = aName;
    }

    public TestTable column(final String aName, final DataValueType aType, final String aLabel, final String aFormat) {
        // The index is the number of columns so far, so indices run 0, 1, 2 in the order of the
        // calls.
        columns.add(new DataTableColumnMeta(columns.size(), aName, aLabel, aFormat, aType, 8));
        return this;
    }

    public TestTable row(final Object... aValues) {
        // The array is stored as given, with no check against the number of columns.
        rows.add(aValues);
        return this;
    }

    @Override
    public DataTableMeta getMetaData() {
        return new DataTableMeta(name, name + " label", columns);
    }

    @Override
    public IDataTableColumn getColumn(final int aColumnIndex) {
        // Each call streams the current rows, so rows added later are seen too.
        return () -> rows.stream().map(r -> r[aColumnIndex]);
    }

    @Override
    public IDataTableRow getRow(final long aRowIndex) {
        return c -> rows.get((int) aRowIndex)[c];
    }

    @Override
    public long getRowCount() {
        return rows.size();
    }
}
