package net.ralsania.datatable.help;

import org.jspecify.annotations.Nullable;

/**
 * Common data-table helpers.
 */
public final class CDT {
    private CDT() {
    }

    /**
     * @param aArray an array
     * @return true if the array is null or has no elements
     */
    public static boolean isEmptyOrNull(final int @Nullable [] aArray) {
        return aArray == null || aArray.length == 0;
    }
}
