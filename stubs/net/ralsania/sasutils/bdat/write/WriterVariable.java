/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.bdat.write;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

/**
 * A variable of a SAS dataset being written: name, type, width, label and format.
 */
@Getter
@RequiredArgsConstructor
public class WriterVariable {
    /** A format such as "DATE9.", "$CHAR10." or "8.2": name, width and decimals. */
    private static final Pattern FORMAT = Pattern.compile("(.*?)(\\d*)\\.(\\d*)");

    private final String name;
    private final VariableType type;
    private final int width;
    @Setter
    private String label = "";
    private String formatName = "";
    private int formatWidth;
    private int formatDecimals;

    /**
     * @param aFormat a SAS format, such as "DATE9." (DATE, 9, 0) or "8.2" ("", 8, 2)
     */
    public void setFormat(final String aFormat) {
        Matcher m = FORMAT.matcher(aFormat);
        boolean split = m.matches();
        formatName = split ? m.group(1) : aFormat;
        formatWidth = (split && !m.group(2).isEmpty()) ? Integer.parseInt(m.group(2)) : 0;
        formatDecimals = (split && !m.group(3).isEmpty()) ? Integer.parseInt(m.group(3)) : 0;
    }
}
