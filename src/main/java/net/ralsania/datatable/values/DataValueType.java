package net.ralsania.datatable.values;

/**
 * The type of a column's values.
 */
public enum DataValueType {
    /** text values. */
    STRING,
    /** numeric values. */
    NUMBER
}
