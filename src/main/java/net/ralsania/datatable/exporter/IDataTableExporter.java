package net.ralsania.datatable.exporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

/**
 * Writes a table to a file.
 */
public interface IDataTableExporter {
    /**
     * Exports the table, or the chosen columns of it, to a file.
     *
     * @param aTable the table
     * @param aInfo the file type
     * @param aProperties the option values; an option without a value takes its default
     * @param aPath the file to write
     * @param aColumns the indices of the columns to export; none for every column
     * @throws IOException if the file cannot be written, or a listener aborts
     * @throws IndexOutOfBoundsException if a column index is unknown
     */
    void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath, int... aColumns)
        throws IOException, IndexOutOfBoundsException;

    /**
     * @return the options this exporter takes
     */
    List<Property> getProperties();

    /**
     * @param aListener told of the export's progress; it may ask to abort
     */
    void addProgressListener(Consumer<ExportProgressEvent> aListener);
}
