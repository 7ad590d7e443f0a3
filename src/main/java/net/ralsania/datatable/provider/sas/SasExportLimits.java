package net.ralsania.datatable.provider.sas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.ralsania.datatable.IDataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * The limits of a SAS file format, and the checks the exporters run against them.
 *
 * @param displayName the format's name for messages
 * @param nameLen the longest variable name
 * @param labelLen the longest variable label
 * @param formatLen the longest format name
 * @param datasetNameLen the longest dataset name
 * @param datasetLabelLen the longest dataset label
 * @param maxCharWidth the widest character variable
 */
public record SasExportLimits(String displayName, int nameLen, int labelLen, int formatLen, int datasetNameLen,
    int datasetLabelLen, int maxCharWidth) {

    /** SAS XPT v5 limits. */
    public static final SasExportLimits XPT = new SasExportLimits("SAS XPT v5", 8, 40, 8, 8, 40, 200);
    /** SAS7BDAT limits. */
    public static final SasExportLimits BDAT = new SasExportLimits("SAS7BDAT", 32, 256, 32, 32, 256, 32767);

    /**
     * One thing that exceeds a limit.
     *
     * @param message what exceeds which limit
     */
    public record Violation(String message) {
    }

    /**
     * Names, labels and format names of the columns, and the dataset name and label, that are longer
     * than the limits.
     */
    public static List<Violation> check(final IDataTableColumnMeta[] aColumns, final @Nullable String aDatasetName,
        final @Nullable String aDatasetLabel, final SasExportLimits aLimits) {
        List<Violation> violations = new ArrayList<>();
        for (IDataTableColumnMeta col : aColumns) {
            String format = col.getDisplayFormat();
            checkLength(violations, "variable name", col.getName(), aLimits.nameLen(), aLimits);
            checkLength(violations, "label of variable " + col.getName(), col.getLabel(), aLimits.labelLen(), aLimits);
            checkLength(violations, "format name of variable " + col.getName(),
                (format == null) ? null : format.replaceFirst("\\d*\\.?\\d*$", ""), aLimits.formatLen(), aLimits);
        }
        checkLength(violations, "dataset name", aDatasetName, aLimits.datasetNameLen(), aLimits);
        checkLength(violations, "dataset label", aDatasetLabel, aLimits.datasetLabelLen(), aLimits);
        return violations;
    }

    private static void checkLength(final List<Violation> aViolations, final String aWhat,
        final @Nullable String aValue, final int aLimit, final SasExportLimits aLimits) {
        if (aValue != null && aValue.length() > aLimit) {
            aViolations.add(new Violation("%s '%s' has %d characters; %s allows %d"
                .formatted(aWhat, aValue, aValue.length(), aLimits.displayName(), aLimit)));
        }
    }

    /**
     * Adds a violation when the file name is not in lower case, as SAS expects.
     */
    public static void checkFileNameCase(final Path aPath, final List<Violation> aViolations) {
        Path fileName = aPath.getFileName();
        String name = (fileName != null) ? fileName.toString() : aPath.toString();
        if (!name.equals(name.toLowerCase(Locale.ROOT))) {
            aViolations.add(new Violation("file name '%s' is not in lower case, as SAS expects".formatted(name)));
        }
    }

    /**
     * @return the violation of a character variable wider than the limit
     */
    public static Violation widthViolation(final String aName, final int aWidth, final SasExportLimits aLimits) {
        return new Violation("variable %s is %d bytes wide; %s allows %d"
            .formatted(aName, aWidth, aLimits.displayName(), aLimits.maxCharWidth()));
    }

    /**
     * @throws IOException if a column has no name
     */
    public static void failOnEmptyNames(final IDataTableColumnMeta[] aColumns, final String aTarget)
        throws IOException {
        for (IDataTableColumnMeta col : aColumns) {
            if (col.getName() == null || col.getName().isBlank()) {
                throw new IOException("Cannot export %s: column %d has no name".formatted(aTarget, col.getIndex()));
            }
        }
    }

    /**
     * @throws IOException if two names are equal, ignoring case, once cut to the name limit
     */
    public static void failOnNameCollisions(final IDataTableColumnMeta[] aColumns, final SasExportLimits aLimits,
        final String aTarget) throws IOException {
        Map<String, String> seen = new HashMap<>();
        for (IDataTableColumnMeta col : aColumns) {
            String name = col.getName();
            String key = name.substring(0, Math.min(name.length(), aLimits.nameLen())).toLowerCase(Locale.ROOT);
            String other = seen.putIfAbsent(key, name);
            if (other != null) {
                throw new IOException("Cannot export %s: variables '%s' and '%s' have the same %s name '%s'"
                    .formatted(aTarget, other, name, aLimits.displayName(), key));
            }
        }
    }

    /**
     * @throws IOException if the dataset name or label holds a character outside ASCII
     */
    public static void failOnAsciiDatasetMetadata(final @Nullable String aDatasetName,
        final @Nullable String aDatasetLabel, final SasExportLimits aLimits, final String aTarget)
        throws IOException {
        for (String text : new String[] {aDatasetName, aDatasetLabel}) {
            if (text != null && !StandardCharsets.US_ASCII.newEncoder().canEncode(text)) {
                throw new IOException("Cannot export %s: %s allows only ASCII in the dataset name and label: '%s'"
                    .formatted(aTarget, aLimits.displayName(), text));
            }
        }
    }

    /**
     * @throws IOException naming every violation, if there is one
     */
    public static void failOnViolations(final List<Violation> aViolations, final String aTarget) throws IOException {
        if (!aViolations.isEmpty()) {
            throw new IOException("Cannot export %s: %s".formatted(aTarget,
                aViolations.stream().map(Violation::message).collect(Collectors.joining("; "))));
        }
    }

    /**
     * Logs one warning for each violation.
     */
    public static void warnOnViolations(final System.Logger aLogger, final List<Violation> aViolations,
        final String aTarget) {
        aViolations.forEach(v -> aLogger.log(System.Logger.Level.WARNING, "{0}: {1}", aTarget, v.message()));
    }
}
