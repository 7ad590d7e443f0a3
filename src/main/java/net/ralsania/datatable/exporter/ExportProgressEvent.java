package net.ralsania.datatable.exporter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.datatable.IDataTable;

/**
 * The progress of an export, told to the listeners. A listener asks to stop the export with
 * {@code setAbort(true)}.
 */
@Getter
@RequiredArgsConstructor
public class ExportProgressEvent {
    /** The steps of an export. */
    public enum EventType {
        /** the export began. */
        EXPORT_STARTED,
        /** the file's metadata is written. */
        METADATA_EXPORTED,
        /** rows up to {@link #getRow()} are written. */
        ROW_EXPORTED,
        /** the file is complete. */
        EXPORT_DONE,
        /** the export failed. */
        EXPORT_FAILED
    }

    private final IDataTable table;
    private final EventType type;
    private final long row;
    @Setter
    private boolean abort;
}
