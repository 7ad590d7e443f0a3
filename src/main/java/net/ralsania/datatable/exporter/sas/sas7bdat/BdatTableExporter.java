package net.ralsania.datatable.exporter.sas.sas7bdat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.provider.sas.sas7bdat.BdatTableProvider;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.bdat.write.WriterBdat;
import net.ralsania.sasutils.bdat.write.WriterVariable;

import org.jspecify.annotations.Nullable;

/**
 * Writes a table to SAS7BDAT through WriterBdat. Numeric columns are always 8 bytes wide; string
 * columns are as wide as their longest encoded value.
 */
@Getter
@Setter
public class BdatTableExporter extends AbstractDataTableExporter {
    private static final System.Logger LOGGER = System.getLogger(BdatTableExporter.class.getName());
    private static final int DEFAULT_NUMERIC_WIDTH = 8;
    /** dataset name option. */
    public static final Property DATASET_NAME = Property
        .forString("Dataset Name", "The dataset name written into the SAS7BDAT header (max 32 characters).", "")
        .withMaxLength(SasExportLimits.BDAT.datasetNameLen());
    /** file label option. */
    public static final Property FILE_LABEL = Property
        .forString("File Label", "The file label written into the SAS7BDAT header.", "");
    /** character set option. */
    public static final Property CHARSET = Property
        .forString("Charset", "The character set used for encoding string values.", StandardCharsets.UTF_8.toString());
    /** fail instead of warn when a name, label, format or value exceeds the SAS7BDAT limits. */
    public static final Property STRICT_LIMITS = Property
        .forBoolean("Strict Limits",
            "Fail the export when a name, label, format or value exceeds the SAS7BDAT limits instead of exporting with a warning.",
            false);
    private static final List<Property> PROPERTIES = List.of(DATASET_NAME, FILE_LABEL, CHARSET, STRICT_LIMITS);
    /**
     * Number of rows between ROW_EXPORTED events, settable through the Lombok setter. It is used
     * as a modulus, so it must be positive.
     */
    private int eventBlockSize = 7845;

    /**
     * Constructor.
     */
    public BdatTableExporter() {
        super(PROPERTIES);
    }

    @SuppressWarnings("PMD.CloseResource")
    @Override
    public void export(final IDataTable aTable, final FileInfo aInfo, final Map<Property, String> aProperties,
        final Path aPath, final int... aColumns) throws IOException, IndexOutOfBoundsException {

        // A null or empty column list means every column of the table, in metadata order.
        int[] cols = aColumns;
        if (CDT.isEmptyOrNull(cols)) {
            cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
        }
        // Null properties are treated as an empty map, so every option falls back to its default.
        final Map<Property, String> p = (aProperties != null) ? aProperties : Collections.emptyMap();
        // The charset is resolved before EXPORT_STARTED, so an unknown charset throws without
        // firing a started or failed event.
        final Charset charset = retrieveCharset(p);
        final boolean strict = getBooleanValue(STRICT_LIMITS, p.get(STRICT_LIMITS));
        fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.EXPORT_STARTED, 0L);

        try {
            // Resolve metadata from properties (fall back to table metadata)
            String tableName = getStringValue(DATASET_NAME, p.get(DATASET_NAME));
            // An empty option falls back to the table metadata. The name may still end up null or
            // empty, which the checks before setDatasetName handle.
            if (tableName.isEmpty()) {
                tableName = aTable.getMetaData().getName();
            }
            String tableLabel = getStringValue(FILE_LABEL, p.get(FILE_LABEL));
            if (tableLabel.isEmpty()) {
                tableLabel = aTable.getMetaData().getLabel();
            }

            // Map column metadata
            IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(cols)
                .toArray(IDataTableColumnMeta[]::new);
            if (columns.length == 0) {
                throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName()));
            }

            // check against SAS export limits – warn, or fail in strict mode
            Path fileNamePath = aPath.getFileName();
            final String target = fileNamePath != null ? fileNamePath.toString() : aPath.toString();
            // This is a mutable copy because the list is handed on to checkFileNameCase.
            final List<SasExportLimits.Violation> violations = new ArrayList<>(SasExportLimits.check(columns,
                tableName, tableLabel, SasExportLimits.BDAT));
            SasExportLimits.checkFileNameCase(aPath, violations);
            // Empty names and name collisions always fail. Only the collected violations honour
            // STRICT_LIMITS.
            SasExportLimits.failOnEmptyNames(columns, target);
            SasExportLimits.failOnNameCollisions(columns, SasExportLimits.BDAT, target);

            VariableType[] varTypes = new VariableType[columns.length];
            int[] widths = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                IDataTableColumnMeta col = columns[i];
                varTypes[i] = mapType(col.getType());

                if (varTypes[i] == VariableType.CHARACTER) {
                    // Calculate max width for string columns
                    int width = calculateWidth(col, aTable.getColumn(col.getIndex()), charset);
                    // The width is clamped to 1..32767. A column holding only empty strings gives
                    // 0, which becomes 1; a 40000-byte value gives 32767.
                    width = Math.max(width, 1);
                    widths[i] = Math.min(width, Short.MAX_VALUE);
                } else {
                    widths[i] = DEFAULT_NUMERIC_WIDTH;
                }
            }
            // In strict mode this fails before the output file is opened, so no partial file is
            // written.
            if (strict) {
                SasExportLimits.failOnViolations(violations, target);
            } else {
                SasExportLimits.warnOnViolations(LOGGER, violations, target);
            }

            // Creates the file, or truncates an existing one.
            try (OutputStream aStream = Files.newOutputStream(aPath)) {
                // Initialize WriterBdat
                WriterBdat writer = new WriterBdat();
                if (tableName != null && !tableName.isEmpty()) {
                    writer.setDatasetName(tableName);
                }
                if (tableLabel != null && !tableLabel.isEmpty()) {
                    writer.setFileLabel(tableLabel);
                }
                // the charset option drives both the encoding and the ENCODING declared in the
                // bdat header, using the same index the reader uses to pick its decoder
                int sasEncodingId = BdatTableExporter.lookupSasEncodingId(charset);
                writer.setCharset(charset, sasEncodingId);

                // Add variables to writer so descriptors are correct
                for (int i = 0; i < columns.length; i++) {
                    IDataTableColumnMeta col = columns[i];
                    // Names longer than the BDAT limit are cut here. Format and label are passed
                    // through unchanged.
                    String name = col.getName().length() > SasExportLimits.BDAT.nameLen()
                        ? col.getName().substring(0, SasExportLimits.BDAT.nameLen()) : col.getName();
                    WriterVariable variable = writer.addVariable(name, varTypes[i], widths[i]);
                    String format = col.getDisplayFormat();
                    if (format != null && !format.isEmpty()) {
                        variable.setFormat(format);
                    }
                    String label = col.getLabel();
                    if (label != null && !label.isEmpty()) {
                        variable.setLabel(label);
                    }
                }

                // The same count is declared to beginWrite and bounds the row loop below.
                final long rowCount = aTable.getRowCount();
                // writer.beginWrite() builds the descriptor from the variables just added.
                writer.beginWrite(aStream, rowCount);
                fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);

                // Write rows one by one
                final @Nullable Object[] rowValues = new Object[columns.length];
                for (long idx = 0; idx < rowCount; idx++) {
                    IDataTableRow row = aTable.getRow(idx);
                    for (int c = 0; c < columns.length; c++) {
                        // The cell is read by cols[c] but typed by varTypes[c]. This relies on
                        // getColumns(cols) returning columns in the order of cols.
                        rowValues[c] = extractValue(row.getValue(cols[c]), varTypes[c] == VariableType.CHARACTER);
                    }
                    writer.writeRow(rowValues);
                    // The first progress event fires at idx == eventBlockSize, never at row 0.
                    if (idx > 0 && idx % eventBlockSize == 0L) {
                        fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
                    }
                }

                // Finalize writing
                writer.endWrite();
                // Fired after endWrite with fireEvent, so an abort is no longer checked once the
                // file is complete.
                fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
            }
        } catch (IOException | RuntimeException ex) {
            // The failed event is fired for any IO or runtime error, and the original exception is
            // rethrown unchanged.
            fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
            throw ex;
        }
    }

    private static VariableType mapType(final DataValueType type) {
        // Only STRING becomes CHARACTER; every other value type is written as numeric.
        return (type == DataValueType.STRING) ? VariableType.CHARACTER : VariableType.NUMERIC;
    }

    private static int calculateWidth(final IDataTableColumnMeta aMeta, final IDataTableColumn aColumn,
        final Charset aCharset) {
        // falls back to the column's declared length when there are no string values
        // need byte length (which can be larger than character value length)
        return aColumn.getValues().filter(v -> v instanceof String)
            .mapToInt(v -> ((String) v).getBytes(aCharset).length).max().orElse(aMeta.getLength());
    }

    /**
     * Resolve the {@link Charset} selected by the CHARSET option (UTF-8, ISO-8859-1, Windows-1252,
     * ...). Both string encoding and the ENCODING declared in the bdat header follow this.
     *
     * @param aProperties the export properties
     * @return the charset to write string values in
     * @throws IOException if an unknown charset name is given
     */
    protected Charset retrieveCharset(final Map<Property, String> aProperties) throws IOException {
        final String cs = getStringValue(CHARSET, aProperties.get(CHARSET));
        try {
            // IllegalCharsetNameException and UnsupportedCharsetException both extend
            // IllegalArgumentException, so both become IOException.
            return Charset.forName(cs);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unknown charset: " + cs, ex);
        }
    }

    /**
     * Find the SAS encoding index for a charset (reverse lookup of the provider's
     * SAS_CHARACTER_ENCODINGS). A charset can appear under several indices; the lowest index is
     * preferred. Warns when no index is known so the fallback to 0 is visible rather than
     * silently producing a mislabeled file.
     */
    static int lookupSasEncodingId(final Charset aCharset) {
        final String name = aCharset.name();
        Byte best = null;
        for (Map.Entry<Byte, String> e : BdatTableProvider.SAS_CHARACTER_ENCODINGS.entrySet()) {
            // Keys are compared unsigned: byte -128 ranks as 128, above 0x7F.
            if (name.equalsIgnoreCase(e.getValue()) && (best == null
                    || (e.getKey() & 0xFF) < (best & 0xFF))) {
                best = e.getKey();
            }
        }
        if (best == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                "No SAS encoding ID known for charset ''{0}''; using 0 (default) in the BDAT header. "
                + "The file may not round-trip non-ASCII characters correctly.",
                name);
            return 0;
        }
        // Returned as an unsigned value in 0..255.
        return best & 0xFF;
    }

    /**
     * Turn a table cell into the value WriterBdat expects. A MissingValue becomes an empty string
     * for character columns and its SAS NaN missing code for numeric ones; other missing or invalid
     * values become the default value (empty string / null).
     */
    private static @Nullable Object extractValue(final @Nullable Object raw, final boolean aCharacter) {
        // Null passes through to the writer for both column types.
        if (raw == null) {
            return null;
        }
        // missing value: numeric NaN carrying its missing code, empty string for character columns
        if (raw instanceof MissingValue mv) {
            return aCharacter ? "" : toSasMissingNaN(mv);
        }
        if (raw instanceof IDataValue dv) {
            if (dv.isMissingOrInvalid()) {
                Object inner = dv.getValue();
                if (inner instanceof MissingValue mv) {
                    return aCharacter ? "" : toSasMissingNaN(mv);
                }
                // INVALID/UNKNOWN carry no missing code -> default value
                return aCharacter ? "" : null;
            }
            // plain IDataValue -> its wrapped value (String for character columns, number for numeric)
            return dv.getValue();
        }
        return raw;
    }

    /**
     * Convert a MissingValue mark into a SAS NaN missing code.
     *
     * @param aMv the missing value
     * @return a NaN double encoding the missing code
     */
    private static double toSasMissingNaN(final MissingValue aMv) {
        // The missing code is masked to 0..255 before it is encoded as a NaN.
        return WriterBdat.missingDouble(aMv.getValue() & 0xFF);
    }

}
