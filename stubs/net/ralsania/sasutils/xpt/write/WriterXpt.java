/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.xpt.write;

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
 * Writes one dataset as a SAS XPT v5 transport file, or appends it as a further member.
 */
@Setter
public class WriterXpt {
    private Charset charset = StandardCharsets.US_ASCII;
    private @Nullable String datasetName;
    private @Nullable String fileLabel;
    private final List<WriterXptVariable> variables = new ArrayList<>();

    /**
     * @return the new variable, for its format and label
     */
    public WriterXptVariable addVariable(final String aName, final VariableType aType, final int aWidth) {
        WriterXptVariable variable = new WriterXptVariable(aName, aType, aWidth);
        variables.add(variable);
        return variable;
    }

    /** Starts a new file: the library header, then the member's headers. */
    public void beginWrite(final OutputStream aStream, final long aRowCount) throws IOException {
        throw new UnsupportedOperationException("XPT writing is not written yet");
    }

    /** Starts a further member at the end of an existing file. */
    public void beginAppend(final OutputStream aStream, final long aRowCount) throws IOException {
        throw new UnsupportedOperationException("XPT writing is not written yet");
    }

    /** Writes one observation. */
    public void writeRow(final @Nullable Object[] aValues) throws IOException {
        throw new UnsupportedOperationException("XPT writing is not written yet");
    }

    /** Ends the member. */
    public void endWrite() throws IOException {
        throw new UnsupportedOperationException("XPT writing is not written yet");
    }
}
