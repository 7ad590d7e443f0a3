/*
 * Registers the SAS v5 transport (xpt) file type with the exporter framework and returns a new
 * XptTableExporter for each request it accepts.
 */
package net.ralsania.datatable.exporter.sas.xpt;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class XptExporterSupplier extends AbstractExporterSupplier {
    /**
     * Fixed identifier passed to FileInfo.createFor together with the xpt extension and its
     * description.
     */
    private static final String ID_FI_XPT = "d7778c0f-a704-4540-92cf-8bfb72baa71b";
    /** File info for SAS XPT. */
    public static final FileInfo FI_XPT = FileInfo.createFor("xpt", "SAS v5 Xport Format", ID_FI_XPT);
    /** all supported file infos by this exporter. */    
    public static final List<FileInfo> FIS = List.of(FI_XPT);

    /**
     * Constructor.
     */
    public XptExporterSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter(final String aFileName, final @Nullable FileInfo aInfo) {
        // The parent checks the name and info against FIS; anything that does not match gives
        // null.
        if (canProvideExporterFor(aFileName, aInfo)) {
            return new XptTableExporter();
        }
        return null;
    }

}
