package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * A cell value that can be missing or invalid.
 */
public interface IDataValue {
    /** @return true if the value is missing or invalid */
    boolean isMissingOrInvalid();

    /** @return the wrapped value, a {@link MissingValue} for a coded missing value */
    @Nullable Object getValue();
}
