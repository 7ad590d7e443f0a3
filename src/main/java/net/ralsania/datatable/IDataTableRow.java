package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

/**
 * One row of a table.
 */
public interface IDataTableRow {
    /**
     * @param aColumnIndex the index of the column
     * @return the cell value, or null when the cell is empty
     */
    @Nullable Object getValue(int aColumnIndex);
}
