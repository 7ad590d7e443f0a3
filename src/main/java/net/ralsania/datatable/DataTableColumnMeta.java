package net.ralsania.datatable;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of one column: index, name, label, display format, type and length.
 */
@Getter
@AllArgsConstructor
public class DataTableColumnMeta implements IDataTableColumnMeta {
    private final int index;
    private final String name;
    private final @Nullable String label;
    private final @Nullable String displayFormat;
    private final DataValueType type;
    private final int length;
}
