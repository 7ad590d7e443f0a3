package net.ralsania.datatable.impl.exporter;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exporter suppliers: holds the file types a supplier serves.
 */
public abstract class AbstractExporterSupplier {
    private final List<FileInfo> fileInfos;

    /**
     * @param aFileInfos the file types served
     */
    protected AbstractExporterSupplier(final List<FileInfo> aFileInfos) {
        fileInfos = aFileInfos;
    }

    /**
     * A given file info decides; without one, the file name's extension does, ignoring case.
     *
     * @param aFileName the file's name
     * @param aInfo the file type, if known
     * @return true if this supplier serves the file
     */
    public boolean canProvideExporterFor(final String aFileName, final @Nullable FileInfo aInfo) {
        if (aInfo != null) {
            return fileInfos.contains(aInfo);
        }
        String extension = aFileName.substring(aFileName.lastIndexOf('.') + 1);
        return aFileName.contains(".") && fileInfos.stream().anyMatch(fi -> fi.getExtension().equalsIgnoreCase(extension));
    }

    /**
     * @param aFileName the file's name
     * @param aInfo the file type, if known
     * @return a new exporter for the file, or null if this supplier does not serve it
     */
    public abstract @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo);
}
