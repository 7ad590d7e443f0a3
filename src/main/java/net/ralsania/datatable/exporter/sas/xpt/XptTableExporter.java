package net.ralsania.datatable.exporter.sas.xpt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.CustomLog;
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
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.write.WriterXpt;
import net.ralsania.sasutils.xpt.write.WriterXptVariable;

import org.jspecify.annotations.Nullable;

/**
 * SAS v5 Transport (.xpt) table exporter backed by {@link WriterXpt}.
 *
 * <p>
 * Column types map onto an XPT variable type:
 * </p>
 *
 * <ul>
 * <li>STRING-valued columns -&gt; {@link VariableType#CHARACTER}, width
 * {@code max(1, max byte length of the column values in the export charset)}
 * (default when no values: the column meta length), clamped to 32767.</li>
 * <li>all other columns -&gt; {@link VariableType#NUMERIC} (8 byte).</li>
 * </ul>
 *
 * <p>
 * {@link MissingValue} codes in a numeric column export as the matching SAS
 * missing; other missing or invalid numeric values are written as plain
 * missing. Missing values in character columns export as blank.
 * </p>
 *
 * <p>
 * Exceeding an XPT v5 limit fails the export when "Strict Limits" is enabled,
 * otherwise a warning is logged.
 * </p>
 *
 * <p>
 * A single {@linkplain #CHARSET charset} property applies to the dataset's
 * metadata and all character cells.
 * </p>
 *
 * <p>
 * With "Append", the table is added as a new dataset member to an existing
 * file.
 * </p>
 */
@CustomLog
public class XptTableExporter extends AbstractDataTableExporter {
    /** Default numeric variable width. */
    private static final int                DEFAULT_NUMERIC_WIDTH   = 8;

    // @formatter:off
    // CHECKSTYLE:OFF FinalInstanceVariable - fluent property definitions
    public static final Property DATASET_NAME = Property
            .forString(
                    "Dataset Name",
                    "The dataset name written into the XPT header (max 8 characters).",
                    "")
            .withMaxLength(SasExportLimits.XPT.datasetNameLen());
    public static final Property FILE_LABEL = Property
            .forString(
                    "File Label",
                    "The file label written into the XPT header (max 40 characters).",
                    "");
    public static final Property APPEND = Property
            .forBoolean(
                    "Append",
                    "Append as a new dataset member to an existing XPT file instead of replacing it.",
                    false);
    public static final Property CHARSET = Property
            .forString(
                    "Charset",
                    "Charset for character values and variable name/label/format metadata (a single charset applies to the whole dataset).",
                    StandardCharsets.US_ASCII.toString());
    public static final Property STRICT_LIMITS = Property
            .forBoolean(
                    "Strict Limits",
                    "Fail the export when a name, label, format or value exceeds the XPT v5 limits instead of exporting with a warning.",
                    false);

    private static final List<Property> PROPERTIES = List.of(
            DATASET_NAME,
            FILE_LABEL,
            APPEND,
            CHARSET,
            STRICT_LIMITS
    );
    // CHECKSTYLE:ON
    // @formatter:on

    @Getter
    @Setter
    private int eventBlockSize = 7845;

    public XptTableExporter() {
        super(PROPERTIES);
    }

    @Override
    public void export(
            final IDataTable aTable,
            final FileInfo aInfo,
            final Map<Property, String> aProperties,
            final Path aPath,
            final int... aColumns
    ) throws IOException, IndexOutOfBoundsException {
        int[] cols = aColumns;
        // A null or empty column selection exports every column of the table.
        if (CDT.isEmptyOrNull(cols)) {
            cols = aTable
                    .getMetaData()
                    .getAllColumns()
                    .mapToInt(DataTableColumnMeta::getIndex)
                    .toArray();
        }
        // A null property map is treated as empty, so every property falls back to its default.
        Map<Property, String> p = (aProperties != null)
                ? aProperties
                : Collections.emptyMap();
        Charset charset = retrieveCharset(p);
        boolean strict = getBooleanValue(STRICT_LIMITS, p.get(STRICT_LIMITS));
        // Append applies only when the file already exists; otherwise a fresh file is written.
        boolean appendToExisting = getBooleanValue(APPEND, p.get(APPEND)) && Files.exists(aPath);

        // This call sits outside the try, so an abort at start fires no EXPORT_FAILED event.
        this.fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.EXPORT_STARTED, 0);
        // report a failure event before rethrowing
        try {
            // fall back to the table name/label if no override is set
            String tableName = getStringValue(DATASET_NAME, p.get(DATASET_NAME));
            // An empty override falls back to the metadata name. That name may be null or blank,
            // and the writer call below skips it then.
            if (tableName.isEmpty()) {
                tableName = aTable.getMetaData().getName();
            }
            String tableLabel = getStringValue(FILE_LABEL, p.get(FILE_LABEL));
            if (tableLabel.isEmpty()) {
                tableLabel = aTable.getMetaData().getLabel();
            }

            IDataTableColumnMeta[] columns = aTable
                    .getMetaData()
                    .getColumns(cols)
                    .toArray(IDataTableColumnMeta[]::new);
            // This rejects a column selection that resolves to nothing, before any checks run or
            // any file is opened.
            if (columns.length == 0) {
                throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName()));
            }

            // plan all variable widths before the writer opens the file, so
            // limit violations fail before anything is written (the strict vs.
            // warn policy is applied after all checks have been gathered)
            String target = aPath.getFileName() != null
                    ? aPath.getFileName().toString()
                    : aPath.toString();
            List<SasExportLimits.Violation> violations = new ArrayList<>(
                    SasExportLimits.check(columns, tableName, tableLabel, SasExportLimits.XPT));
            SasExportLimits.checkFileNameCase(aPath, violations);
            SasExportLimits.failOnAsciiDatasetMetadata(tableName, tableLabel, SasExportLimits.XPT, target);
            SasExportLimits.failOnEmptyNames(columns, target);
            SasExportLimits.failOnNameCollisions(columns, SasExportLimits.XPT, target);
            // Types and widths are fixed here and reused unchanged when the variables are
            // declared.
            VariableType[] varTypes = new VariableType[columns.length];
            int[] widths = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                IDataTableColumnMeta col = columns[i];
                varTypes[i] = mapType(col.getType());
                if (varTypes[i] == VariableType.CHARACTER) {
                    // byte length of the longest value in the column, or the
                    // column meta length if there are no values
                    int width = calculateWidth(col, aTable.getColumn(col.getIndex()), charset);
                    // at least one byte - a character variable needs a non-zero length
                    width = Math.max(width, 1);
                    if (width > SasExportLimits.XPT.maxCharWidth()) {
                        violations.add(SasExportLimits.widthViolation(
                                col.getName(),
                                width,
                                SasExportLimits.XPT));
                    }
                    // Only a width over the limit reaches this clamp, and that width has already
                    // been recorded as a violation. For example, 40000 bytes records a violation
                    // and the variable is declared with 32767.
                    widths[i] = Math.min(width, Short.MAX_VALUE);
                } else {
                    widths[i] = DEFAULT_NUMERIC_WIDTH;
                }
            }
            // Both branches see the violations gathered from the name, label, file name and width
            // checks.
            if (strict) {
                SasExportLimits.failOnViolations(violations, target);
            } else {
                SasExportLimits.warnOnViolations(LOGGER, violations, target);
            }
            if (appendToExisting) {
                // This check runs before the stream is opened, so a clash leaves the existing file
                // untouched.
                XptMemberNames.failOnMemberCollision(
                        aPath,
                        XptMemberNames.storedName(tableName),
                        target);
            }

            // In append mode bytes go after the existing content; otherwise the file is created or
            // truncated.
            try (OutputStream aStream = appendToExisting
                    ? Files.newOutputStream(aPath, StandardOpenOption.APPEND)
                    : Files.newOutputStream(aPath)) {
                WriterXpt writer = new WriterXpt();
                writer.setCharset(charset);

                // only a non-blank dataset name is passed to the writer
                if (tableName != null && !tableName.isBlank()) {
                    writer.setDatasetName(tableName.trim());
                }
                if (tableLabel != null && !tableLabel.isEmpty()) {
                    writer.setFileLabel(tableLabel);
                }

                for (int i = 0; i < columns.length; i++) {
                    IDataTableColumnMeta col = columns[i];
                    // truncate to the XPT name limit
                    String name = col.getName().length() > SasExportLimits.XPT.nameLen()
                            ? col.getName().substring(0, SasExportLimits.XPT.nameLen())
                            : col.getName();
                    WriterXptVariable variable = writer.addVariable(name, varTypes[i], widths[i]);

                    // the meta format is written to the format slot; the meta
                    // length is not mapped to the variable
                    String format = col.getDisplayFormat();
                    if (format != null && !format.isEmpty()) {
                        variable.setFormat(format);
                    }
                    String label = col.getLabel();
                    if (label != null && !label.isEmpty()) {
                        variable.setLabel(label);
                    }
                }

                // The row count is passed to the writer before any row is written.
                long rowCount = aTable.getRowCount();
                if (appendToExisting) {
                    writer.beginAppend(aStream, rowCount);
                } else {
                    writer.beginWrite(aStream, rowCount);
                }
                this.fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0);

                // A single array is refilled for every row, and every slot is overwritten before
                // each write.
                @Nullable Object[] rowValues = new Object[columns.length];
                for (long idx = 0; idx < rowCount; idx++) {
                    IDataTableRow row = aTable.getRow(idx);
                    for (int c = 0; c < columns.length; c++) {
                        rowValues[c] = extractValue(
                                row.getValue(columns[c].getIndex()),
                                varTypes[c] == VariableType.CHARACTER);
                    }
                    writer.writeRow(rowValues);

                    // The idx > 0 test skips row 0. With the default block size an event fires at
                    // rows 7845, 15690 and so on. The block size must be non-zero, or the modulo
                    // throws.
                    if ((idx > 0) && ((idx %  eventBlockSize) == 0)) {
                        this.fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
                    }
                }
                writer.endWrite();
                // The final event uses fireEvent, so an abort request at this point no longer
                // fails the export.
                this.fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
            }
        } catch (IOException | RuntimeException ex) {
            // This also covers failures from closing the stream, because the try-with-resources
            // lies inside this try. The original exception is rethrown unchanged.
            this.fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0);
            throw ex;
        }
    }

    private static VariableType mapType(final DataValueType type) {
        if (type == DataValueType.STRING) {
            return VariableType.CHARACTER;
        }
        // every other type maps to a numeric variable
        return VariableType.NUMERIC;
    }

    /**
     * Width of a STRING column: the byte length of the longest value in the
     * column in the given charset; the column meta length is used only as a
     * fallback when the column contains no values.
     */
    private static int calculateWidth(
            final IDataTableColumnMeta aMeta,
            final IDataTableColumn aColumn,
            final Charset aCharset
    ) {
        // Only String values count, measured in bytes of the export charset, so "äb" is 3 bytes in
        // UTF-8. When no String is present, the meta length is used, and a zero there is raised to
        // 1 by the caller.
        return aColumn
                .getValues()
                .filter(String.class::isInstance)
                .mapToInt(v -> ((String) v).getBytes(aCharset).length)
                .max()
                .orElse(aMeta.getLength());
    }

    protected Charset retrieveCharset(final Map<Property, String> aProperties) throws IOException {
        String cs = getStringValue(CHARSET, aProperties.get(CHARSET));
        try {
            // A null or empty charset means US-ASCII. Unknown or malformed names throw runtime
            // exceptions from Charset.forName, which are reported as IOException.
            return ((cs != null) && (!cs.isEmpty()))
                    ? Charset.forName(cs)
                    : StandardCharsets.US_ASCII;
        } catch (RuntimeException e) {
            throw new IOException("Unsupported charset: " + cs, e);
        }
    }

    /**
     * Extracts the value of one cell: {@link MissingValue} codes export as the
     * matching SAS missing in numeric columns; other missing or invalid values
     * export as plain missing. In character columns all missing values export
     * as blank. Valid values are passed through.
     */
    private static @Nullable Object extractValue(final @Nullable Object aValue, final boolean aCharacter) {
        // A null cell stays null and is handed to the writer as-is.
        if (aValue == null) {
            return null;
        }
        if (aValue instanceof MissingValue mv) {
            // a bare MissingValue cell (no IDataValue wrapper)
            return aCharacter ? "" : toXptMissing(mv);
        }
        if (aValue instanceof IDataValue dv) {
            if (dv.isMissingOrInvalid()) {
                // the wrapper may carry the MissingValue of a SAS missing code
                Object inner = dv.getValue();
                if (inner instanceof MissingValue mv) {
                    return aCharacter ? "" : toXptMissing(mv);
                }
                // all other missing or invalid cells export as plain missing
                return aCharacter ? "" : null;
            }
            // A valid wrapper is unwrapped to its raw value.
            return dv.getValue();
        }
        return aValue;
    }

    /**
     * Maps the byte value of a numeric {@link MissingValue} to the SAS missing
     * NaN for the writer. Unknown byte values return {@code null} (plain
     * missing).
     */
    private static @Nullable Object toXptMissing(final MissingValue mv) {
        // The mask keeps the low 8 bits, so the comparisons below see a value in 0..255.
        int b = mv.getValue() & 0xFF;
        // These are exactly the codes sasMissingNaN maps, so its final else branch is never
        // reached from here.
        if ((b != 60) && (b != 64)
                && ((b < 65) || (b > 90))) {
            // unknown byte code - export as plain SAS missing
            return null;
        }
        return sasMissingNaN(b);
    }

    private static double sasMissingNaN(final int aMissingByteValue) {
        int tag;
        if (aMissingByteValue == 60) {
            tag = 0xFF;
        } else if (aMissingByteValue == 64) {
            tag = 0xFE;
        } else if ((aMissingByteValue >= 65) && (aMissingByteValue <= 90)) {
            // codes 65..90 map to tags counting down from 0xFD
            tag = 0xFE - (aMissingByteValue - 64);
        } else {
            // any other byte code uses the same tag as code 64
            tag = 0xFE;
        }
        // The tag lands in bits 40 to 47 under a top 16 bits of all ones, which gives a NaN whose
        // payload carries the code. For example, code 65 gives tag 0xFD and bits
        // 0xFFFF_FD00_0000_0000, and code 60 gives 0xFFFF_FF00_0000_0000.
        long bits = 0xFFFF_0000_0000_0000L | ((long) (tag & 0xFF) << 40);
        return Double.longBitsToDouble(bits);
    }
}
