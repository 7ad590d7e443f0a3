package net.ralsania.datatable.provider.sas.sas7bdat;

import java.util.Map;

/**
 * What the SAS7BDAT exporter shares with the SAS7BDAT reader: the character encodings.
 */
public final class BdatTableProvider {
    /** The SAS7BDAT header's encoding byte, mapped to the canonical name of the Java charset. */
    public static final Map<Byte, String> SAS_CHARACTER_ENCODINGS = Map.ofEntries(
        Map.entry((byte) 20, "UTF-8"),
        Map.entry((byte) 28, "US-ASCII"),
        Map.entry((byte) 29, "ISO-8859-1"),
        Map.entry((byte) 30, "ISO-8859-2"),
        Map.entry((byte) 31, "ISO-8859-3"),
        Map.entry((byte) 32, "ISO-8859-4"),
        Map.entry((byte) 33, "ISO-8859-5"),
        Map.entry((byte) 34, "ISO-8859-6"),
        Map.entry((byte) 35, "ISO-8859-7"),
        Map.entry((byte) 36, "ISO-8859-8"),
        Map.entry((byte) 37, "ISO-8859-9"),
        Map.entry((byte) 40, "ISO-8859-15"),
        Map.entry((byte) 60, "windows-1250"),
        Map.entry((byte) 61, "windows-1251"),
        Map.entry((byte) 62, "windows-1252"),
        Map.entry((byte) 63, "windows-1253"),
        Map.entry((byte) 64, "windows-1254"),
        Map.entry((byte) 65, "windows-1255"),
        Map.entry((byte) 66, "windows-1256"),
        Map.entry((byte) 67, "windows-1257"));

    private BdatTableProvider() {
    }
}
