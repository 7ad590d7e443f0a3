package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of one column.
 */
public interface IDataTableColumnMeta {
    /** @return the column's index in the table */
    int getIndex();

    /** @return the column's name */
    String getName();

    /** @return the column's label */
    @Nullable String getLabel();

    /** @return the column's display format, such as "DATE9." or "8.2" */
    @Nullable String getDisplayFormat();

    /** @return the type of the column's values */
    DataValueType getType();

    /** @return the declared length of the column's values */
    int getLength();
}
