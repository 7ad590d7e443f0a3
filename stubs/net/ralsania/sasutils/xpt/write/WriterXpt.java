/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.xpt.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes one dataset as a SAS XPT v5 transport file, or appends it as a further member. The file
 * is a sequence of 80-byte records: the library header, then for each member its headers, one
 * 140-byte NAMESTR per variable and the observations, each part blank-padded to 80 bytes.
 */
@Setter
public class WriterXpt {
    private static final int RECORD_LEN = 80;
    private static final int NAMESTR_LEN = 140;
    private static final String ZEROS = "0".repeat(30);

    private Charset charset = StandardCharsets.US_ASCII;
    private @Nullable String datasetName;
    private @Nullable String fileLabel;
    private final List<WriterXptVariable> variables = new ArrayList<>();
    private @Nullable OutputStream out;
    private byte @Nullable [] row;
    private long obsBytes;

    /**
     * @return the new variable, for its format and label
     */
    public WriterXptVariable addVariable(final String aName, final VariableType aType, final int aWidth) {
        WriterXptVariable variable = new WriterXptVariable(aName, aType, aWidth);
        variables.add(variable);
        return variable;
    }

    /** Starts a new file: the library header, then the member's headers. XPT v5 stores no row count. */
    public void beginWrite(final OutputStream aStream, final long aRowCount) throws IOException {
        String now = timestamp();
        aStream.write(records(header("LIBRARY", ZEROS), "SAS     SAS     SASLIB  9.4     JAVA    " + " ".repeat(24) + now, now));
        beginAppend(aStream, aRowCount);
    }

    /** Starts a further member at the end of an existing file. XPT v5 stores no row count. */
    public void beginAppend(final OutputStream aStream, final long aRowCount) throws IOException {
        String now = timestamp();
        String name = (datasetName == null || datasetName.isBlank()) ? "DATASET" : datasetName.trim();
        // stored as the member-name check reads it back: cut to 8, trailing blanks dropped
        name = name.substring(0, Math.min(8, name.length())).trim();
        ByteBuffer buf = ByteBuffer.allocate(6 * RECORD_LEN + variables.size() * NAMESTR_LEN + RECORD_LEN);
        buf.put(records(header("MEMBER", "000000000000000001600000000140"), header("DSCRPTR", ZEROS),
            "SAS     %-8sSASDATA 9.4     JAVA    %24s%s".formatted(name, "", now)));
        buf.put(now.getBytes(StandardCharsets.US_ASCII));
        text(buf, "", 16);
        text(buf, fileLabel, 40);
        text(buf, "", 8);
        buf.put(records(header("NAMESTR", "000000%04d%s".formatted(variables.size(), "0".repeat(20)))));
        int position = 0;
        for (int i = 0; i < variables.size(); i++) {
            WriterXptVariable v = variables.get(i);
            buf.putShort((short) (v.getType() == VariableType.NUMERIC ? 1 : 2)).putShort((short) 0);
            buf.putShort((short) v.getWidth()).putShort((short) (i + 1));
            text(buf, v.getName(), 8);
            text(buf, v.getLabel(), 40);
            text(buf, v.getFormatName(), 8);
            buf.putShort((short) v.getFormatWidth()).putShort((short) v.getFormatDecimals()).putShort((short) 0);
            buf.put(new byte[2]);
            text(buf, "", 8);
            buf.put(new byte[4]).putInt(position).put(new byte[52]);
            position += v.getWidth();
        }
        while (buf.position() % RECORD_LEN != 0) {
            buf.put((byte) ' ');
        }
        buf.put(records(header("OBS", ZEROS)));
        aStream.write(buf.array(), 0, buf.position());
        out = aStream;
        row = new byte[position];
        obsBytes = 0;
    }

    /**
     * Writes one observation: a String (null is blank) for a character variable; a Number, null
     * (the missing value .) or a SAS missing NaN (._, ., .A to .Z) for a numeric one.
     */
    public void writeRow(final @Nullable Object[] aValues) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(row);
        for (int i = 0; i < variables.size(); i++) {
            Object value = aValues[i];
            if (variables.get(i).getType() == VariableType.CHARACTER) {
                text(buf, (value == null) ? null : value.toString(), variables.get(i).getWidth());
            } else {
                buf.putLong(ibm((value == null) ? Double.NaN : ((Number) value).doubleValue()));
            }
        }
        out.write(row);
        obsBytes += row.length;
    }

    /** Ends the member: blank-pads the last observation record. */
    public void endWrite() throws IOException {
        byte[] pad = new byte[(int) ((RECORD_LEN - obsBytes % RECORD_LEN) % RECORD_LEN)];
        Arrays.fill(pad, (byte) ' ');
        out.write(pad);
        out.flush();
    }

    /** A number as an IBM 370 double; a NaN as the SAS missing value whose tag it carries. */
    private static long ibm(final double aValue) {
        long bits = Double.doubleToRawLongBits(aValue);
        if (Double.isNaN(aValue)) {
            // the tag in bits 40 to 47, inverted: 0 is ._, 1 is ., 2 to 27 are .A to .Z
            int tag = ~(int) (bits >>> 40) & 0xFF;
            long code = (tag == 0) ? '_' : (tag >= 2 && tag <= 27) ? 'A' + tag - 2 : '.';
            return code << 56;
        }
        if (aValue == 0) {
            return 0;
        }
        // value = fraction * 2^(e - 53), fraction in [2^52, 2^53); IBM: 56-bit fraction * 16^(q - 14)
        int e = (int) ((bits >>> 52) & 0x7FF) - 1022;
        long fraction = (bits & 0xF_FFFF_FFFF_FFFFL) | 0x10_0000_0000_0000L;
        int q = Math.floorDiv(e + 3, 4);
        return (bits & Long.MIN_VALUE) | ((long) (q + 64) << 56) | (fraction << (3 - (4 * q - e)));
    }

    /** The text in the charset, cut or blank-padded to the length. */
    private void text(final ByteBuffer aBuf, final @Nullable String aText, final int aLen) {
        byte[] bytes = (aText == null) ? new byte[0] : aText.getBytes(charset);
        aBuf.put(bytes, 0, Math.min(aLen, bytes.length));
        for (int i = bytes.length; i < aLen; i++) {
            aBuf.put((byte) ' ');
        }
    }

    private static String header(final String aKind, final String aNumbers) {
        return "HEADER RECORD*******%-8sHEADER RECORD!!!!!!!%s".formatted(aKind, aNumbers);
    }

    private static byte[] records(final String... aRecords) {
        StringBuilder sb = new StringBuilder();
        for (String r : aRecords) {
            sb.append("%-80s".formatted(r));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String timestamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ROOT))
            .toUpperCase(Locale.ROOT);
    }
}
