/*
 * Registers the SAS7BDAT file type with the exporter framework and hands out a new
 * BdatTableExporter for each request it accepts. Whether a request is accepted is decided by the
 * parent class, using the file infos given to its constructor.
 */
package net.ralsania.datatable.exporter.sas.sas7bdat;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class BdatExporterSupplier extends AbstractExporterSupplier {
    private static final String ID_FI_BDAT = "28f35f89-d8cf-4ee4-80c3-71faad478064";
    /** File info for SAS 7 bdat. */
    public static final FileInfo FI_BDAT = FileInfo.createFor("sas7bdat", "SAS DataSet v7", ID_FI_BDAT);
    /** all supported file infos by this exporter. */
    public static final List<FileInfo> FIS = List.of(FI_BDAT);

    /**
     * Constructor.
     */
    public BdatExporterSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter(final String aFileName, final @Nullable FileInfo aInfo) {
        // The parent was given FIS, so only the sas7bdat file info can match; any other name or
        // info returns null rather than throwing.
        if (canProvideExporterFor(aFileName, aInfo)) {
            return new BdatTableExporter();
        }
        return null;
    }

}
