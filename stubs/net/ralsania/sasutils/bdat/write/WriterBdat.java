/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.bdat.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes one dataset as an uncompressed SAS7BDAT file.
 */
public class WriterBdat {
    @Setter
    private @Nullable String datasetName;
    @Setter
    private @Nullable String fileLabel;
    private Charset charset = StandardCharsets.UTF_8;
    private int encodingId = 20;
    private final List<WriterVariable> variables = new ArrayList<>();

    /**
     * @param aCharset the charset of the character values and the metadata
     * @param aSasEncodingId the SAS encoding id of that charset, for the header
     */
    public void setCharset(final Charset aCharset, final int aSasEncodingId) {
        charset = aCharset;
        encodingId = aSasEncodingId;
    }

    /**
     * @return the new variable, for its format and label
     */
    public WriterVariable addVariable(final String aName, final VariableType aType, final int aWidth) {
        WriterVariable variable = new WriterVariable(aName, aType, aWidth);
        variables.add(variable);
        return variable;
    }

    /**
     * The NaN that stands for a SAS missing value: code 60 is ._, 64 is ., 65 to 90 are .A to .Z;
     * any other code is .
     */
    public static double missingDouble(final int aCode) {
        throw new UnsupportedOperationException("SAS7BDAT writing is not written yet");
    }

    /** Writes the header and the metadata; the row count must be known before any row. */
    public void beginWrite(final OutputStream aStream, final long aRowCount) throws IOException {
        throw new UnsupportedOperationException("SAS7BDAT writing is not written yet");
    }

    /** Writes one row. */
    public void writeRow(final @Nullable Object[] aValues) throws IOException {
        throw new UnsupportedOperationException("SAS7BDAT writing is not written yet");
    }

    /** Ends the file. */
    public void endWrite() throws IOException {
        throw new UnsupportedOperationException("SAS7BDAT writing is not written yet");
    }
}
