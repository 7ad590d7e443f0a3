package net.ralsania.datatable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of a table: its name, its label and its columns.
 */
@Getter
@AllArgsConstructor
public class DataTableMeta {
    private final @Nullable String name;
    private final @Nullable String label;
    private final List<DataTableColumnMeta> columns;

    /**
     * @return every column, in order
     */
    public Stream<DataTableColumnMeta> getAllColumns() {
        return columns.stream();
    }

    /**
     * The columns with the given indices, in the order given.
     *
     * @param aIndices the column indices
     * @return the columns
     * @throws IndexOutOfBoundsException if no column has one of the indices
     */
    public Stream<DataTableColumnMeta> getColumns(final int... aIndices) {
        return Arrays.stream(aIndices).mapToObj(i -> getAllColumns()
            .filter(c -> c.getIndex() == i)
            .findFirst()
            .orElseThrow(() -> new IndexOutOfBoundsException("No column with index " + i)));
    }
}
