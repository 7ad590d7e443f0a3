package net.ralsania.datatable;

/**
 * A table of data handed to an exporter: its metadata, its columns and its rows.
 */
public interface IDataTable {
    /**
     * @return the table's metadata (name, label and columns)
     */
    DataTableMeta getMetaData();

    /**
     * @param aColumnIndex the index of the column
     * @return the column with that index
     */
    IDataTableColumn getColumn(int aColumnIndex);

    /**
     * @param aRowIndex the index of the row, from 0
     * @return the row with that index
     */
    IDataTableRow getRow(long aRowIndex);

    /**
     * @return the number of rows
     */
    long getRowCount();
}
