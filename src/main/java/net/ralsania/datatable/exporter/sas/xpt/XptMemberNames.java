package net.ralsania.datatable.exporter.sas.xpt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Reads the dataset member names already stored in an XPT v5 transport file.
 *
 * <p>A SAS XPT v5 file is a sequence of fixed 80-byte records. Each member (dataset) starts with
 * the member header record; the second record after it carries the member name (columns 9-16,
 * i.e. bytes 8-15 of that record). The member name is at most 8 characters – the very limit that
 * makes two long dataset names collide when the names are truncated, and therefore the check that
 * decides whether appending is safe.
 */
@SuppressWarnings("PMD.ShortVariable")
final class XptMemberNames {

    private static final int RECORD_LEN = 80;
    private static final int NAME_OFFSET = 8;
    private static final int NAME_LEN = 8;
    private static final String DEFAULT_NAME = "DATASET";
    /** Leading bytes common to every XPT member header record. */
    private static final byte[] MEMBER_HEADER =
        "HEADER RECORD*******MEMBER  HEADER RECORD!!!!!!!".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

    private XptMemberNames() {
    }

    /**
     * The member name stored for a dataset: trimmed, truncated to 8 characters, trailing spaces
     * trimmed, and defaulted to "DATASET" when blank, so a comparison against {@link #read} is in
     * the stored terms.
     *
     * @param aDatasetName the declared dataset name
     * @return the name as it will be stored in the member header
     */
    static String storedName(final @Nullable String aDatasetName) {
        if (aDatasetName == null || aDatasetName.isBlank()) {
            return DEFAULT_NAME;
        }
        final String trimmed = aDatasetName.trim();
        // Trims again after cutting, because the cut can end in spaces. For example, "AB CD
        // EFGH" becomes "AB CD   " and then "AB CD"; "customer_orders" becomes "customer".
        return (trimmed.length() > NAME_LEN) ? trimmed.substring(0, NAME_LEN).trim() : trimmed;
    }

    /**
     * The dataset member names stored in an existing XPT file.
     *
     * @param aPath the existing XPT file
     * @return the member names in file order
     * @throws IOException if the file cannot be read
     */
    static List<String> read(final Path aPath) throws IOException {
        final List<String> names = new ArrayList<>();
        final byte[] rec = new byte[RECORD_LEN];
        // Reads in 80-byte records through a 64 KiB buffer.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(aPath), 65536)) {
            // A trailing partial record ends the scan without an error.
            while (in.readNBytes(rec, 0, RECORD_LEN) == RECORD_LEN) {
                if (!isMemberHeader(rec)) {
                    continue;
                }
                // skip the next record; the one after it carries the member name
                if (in.readNBytes(rec, 0, RECORD_LEN) != RECORD_LEN
                        || in.readNBytes(rec, 0, RECORD_LEN) != RECORD_LEN) {
                    break;
                }
                // Trimmed like storedName, so both sides compare in stored terms. Bytes outside
                // ASCII decode as replacement characters.
                names.add(new String(rec, NAME_OFFSET, NAME_LEN, StandardCharsets.US_ASCII).trim());
            }
        }
        return names;
    }

    /**
     * Fail if a dataset member name already stored in the target file would collide with the
     * dataset being appended under an equal storedName (case-insensitive). The file is read as a
     * flat XPT file.
     *
     * @param aPath the existing XPT file
     * @param aStoredName the name the new dataset will be stored under ({@link #storedName})
     * @param aTarget file name for messages
     * @throws IOException if a colliding member exists or the file cannot be read
     */
    static void failOnMemberCollision(final Path aPath, final String aStoredName, final String aTarget)
            throws IOException {
        // Locale.ROOT keeps lowercasing independent of the default locale; for example, "I" never
        // becomes a dotless i.
        final String key = aStoredName.toLowerCase(Locale.ROOT);
        for (String existing : read(aPath)) {
            if (existing.toLowerCase(Locale.ROOT).equals(key)) {
                throw new IOException(("Cannot append to %s: it already contains a dataset member stored as '%s'. "
                    + "XPT v5 stores member names in 8 characters, so '%s' would collide with it and one of "
                    + "the two datasets would be lost. Rename one of them.").formatted(aTarget, existing, aStoredName));
            }
        }
    }

    private static boolean isMemberHeader(final byte[] aRecord) {
        // Only the fixed prefix is compared. A record is always 80 bytes, longer than the prefix,
        // so the index stays in range.
        for (int i = 0; i < MEMBER_HEADER.length; i++) {
            if (aRecord[i] != MEMBER_HEADER[i]) {
                return false;
            }
        }
        return true;
    }
}
