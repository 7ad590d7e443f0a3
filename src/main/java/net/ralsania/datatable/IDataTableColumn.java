package net.ralsania.datatable;

import java.util.stream.Stream;

/**
 * One column of a table.
 */
public interface IDataTableColumn {
    /**
     * @return the column's cell values in row order
     */
    Stream<Object> getValues();
}
