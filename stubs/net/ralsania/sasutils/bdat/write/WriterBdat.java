/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils.bdat.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes one dataset as an uncompressed SAS7BDAT file.
 */
public class WriterBdat {
    private static final int HEADER_LEN = 8192;
    private static final int PAGE_HEADER_LEN = 40;
    private static final int POINTER_LEN = 24;
    private static final LocalDateTime SAS_EPOCH = LocalDateTime.of(1960, 1, 1, 0, 0);
    private static final byte[] MAGIC = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xC2, (byte) 0xEA, (byte) 0x81,
        0x60, (byte) 0xB3, 0x14, 0x11, (byte) 0xCF, (byte) 0xBD, (byte) 0x92, 0x08, 0x00, 0x09, (byte) 0xC7, 0x31,
        (byte) 0x8C, 0x18, 0x1F, 0x10, 0x11};

    @Setter
    private @Nullable String datasetName;
    @Setter
    private @Nullable String fileLabel;
    private Charset charset = StandardCharsets.UTF_8;
    private int encodingId = 20;
    private final List<WriterVariable> variables = new ArrayList<>();
    private final List<ByteArrayOutputStream> texts = new ArrayList<>();
    private @Nullable OutputStream out;
    private @Nullable ByteBuffer page;
    private int pageSize;
    private int rowsPerPage;
    private int pageRows;
    private long rowLength;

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
     * any other code is . (the tag, 0xFF for ._ and counting down from 0xFE for ., sits in bits 40
     * to 47).
     */
    public static double missingDouble(final int aCode) {
        int tag = (aCode == 60) ? 0xFF : (aCode >= 65 && aCode <= 90) ? 0xFE - (aCode - 64) : 0xFE;
        return Double.longBitsToDouble(0xFFFF_0000_0000_0000L | ((long) tag << 40));
    }

    /**
     * Writes the header and the meta page; the row count must be known before any row. The file is
     * 64-bit and little-endian: a header, one meta page with the row size, column size, column
     * text, column name, column attributes and one format-and-label subheader per variable, then
     * data pages of whole rows.
     */
    public void beginWrite(final OutputStream aStream, final long aRowCount) throws IOException {
        int[] fileLabelRef = ref(fileLabel);
        List<byte[]> formats = new ArrayList<>();
        ByteBuffer names = subheader(28 + 8 * variables.size(), -1L);
        ByteBuffer attrs = subheader(28 + 16 * variables.size(), -4L);
        for (WriterVariable v : variables) {
            putRef(names, ref(v.getName())).putShort((short) 0);
            attrs.putLong(rowLength).putInt(v.getWidth()).putShort((short) (v.getName().length() <= 8 ? 4 : 2048))
                .put((byte) (v.getType() == VariableType.NUMERIC ? 1 : 2)).put((byte) 0);
            rowLength += v.getWidth();
            ByteBuffer format = subheader(64, -1026L);
            format.putShort(24, (short) v.getFormatWidth()).putShort(26, (short) v.getFormatDecimals());
            putRef(format.position(46), ref(v.getFormatName()));
            putRef(format, ref(v.getLabel()));
            formats.add(format.array());
        }
        ByteBuffer rowSize = subheader(808, 0xF7F7F7F7L).putLong(40, rowLength).putLong(48, aRowCount)
            .putLong(72, variables.size()).putShort(680, (short) fileLabelRef[1]).putShort(682, (short) fileLabelRef[2]);
        List<byte[]> subheaders = new ArrayList<>(List.of(rowSize.array(),
            subheader(24, 0xF6F6F6F6L).putLong(8, variables.size()).array()));
        for (ByteArrayOutputStream text : texts) {
            // the block follows the signature and starts with its own size, which is also the length less 20
            subheaders.add(subheader(text.size() + 20, -3L).position(8).put(text.toByteArray())
                .putShort(8, (short) text.size()).array());
        }
        subheaders.addAll(List.of(names.array(), attrs.array()));
        subheaders.addAll(formats);

        int metaLen = PAGE_HEADER_LEN + subheaders.stream().mapToInt(h -> h.length + POINTER_LEN).sum();
        pageSize = Math.max(65536, (Math.max(metaLen, PAGE_HEADER_LEN + (int) rowLength) + 1023) / 1024 * 1024);
        rowsPerPage = (pageSize - PAGE_HEADER_LEN) / (int) rowLength;
        rowSize.putLong(104, pageSize);

        ByteBuffer header = buffer(HEADER_LEN).put(MAGIC).put(32, (byte) 0x33).put(33, (byte) 0x22)
            .put(35, (byte) 0x22).put(37, (byte) 1).put(39, (byte) '1').put(70, (byte) encodingId);
        text(header.position(84), "SAS FILE", 8);
        text(header, (datasetName == null) ? "DATASET" : datasetName, 64);
        text(header, "DATA", 8);
        double now = ChronoUnit.MILLIS.between(SAS_EPOCH, LocalDateTime.now()) / 1000.0;
        header.putDouble(now).putDouble(now).putLong(0).putLong(0).putInt(HEADER_LEN).putInt(pageSize)
            .putLong(1 + (aRowCount + rowsPerPage - 1) / rowsPerPage);
        text(header.position(220), "9.0401M0", 8);
        text(header, "Linux", 16);
        text(header.position(276), "x86_64", 16);
        aStream.write(header.array());

        ByteBuffer meta = buffer(pageSize).putShort(34, (short) subheaders.size())
            .putShort(36, (short) subheaders.size());
        int end = pageSize;
        meta.position(PAGE_HEADER_LEN);
        for (byte[] h : subheaders) {
            end -= h.length;
            meta.put(end, h).putLong(end).putLong(h.length).putLong(0);
        }
        aStream.write(meta.array());
        out = aStream;
        page = buffer(pageSize).putShort(32, (short) 256);
        page.position(PAGE_HEADER_LEN);
        pageRows = 0;
    }

    /**
     * Writes one row: a String (null is blank) for a character variable; a Number, null (the
     * missing value .) or a NaN from {@link #missingDouble} for a numeric one.
     */
    public void writeRow(final @Nullable Object[] aValues) throws IOException {
        for (int i = 0; i < variables.size(); i++) {
            Object value = aValues[i];
            if (variables.get(i).getType() == VariableType.CHARACTER) {
                text(page, (value == null) ? null : value.toString(), variables.get(i).getWidth());
            } else {
                page.putLong(Double.doubleToRawLongBits((value == null) ? missingDouble(64)
                    : ((Number) value).doubleValue()));
            }
        }
        if (++pageRows == rowsPerPage) {
            flushPage();
        }
    }

    /** Writes the last data page. */
    public void endWrite() throws IOException {
        if (pageRows > 0) {
            flushPage();
        }
        out.flush();
    }

    private void flushPage() throws IOException {
        out.write(page.putShort(34, (short) pageRows).array());
        Arrays.fill(page.array(), PAGE_HEADER_LEN, pageSize, (byte) 0);
        page.position(PAGE_HEADER_LEN);
        pageRows = 0;
    }

    /** Puts the text into the column text, a new block when the last is full: {block, offset, length}. */
    private int[] ref(final @Nullable String aText) {
        byte[] bytes = (aText == null) ? new byte[0] : aText.getBytes(charset);
        if (texts.isEmpty() || texts.get(texts.size() - 1).size() + bytes.length > 32000) {
            texts.add(new ByteArrayOutputStream());
            // the block starts with its size and 26 bytes that are left empty
            texts.get(texts.size() - 1).writeBytes(new byte[28]);
        }
        ByteArrayOutputStream text = texts.get(texts.size() - 1);
        int[] ref = {texts.size() - 1, text.size(), bytes.length};
        text.writeBytes(bytes);
        text.writeBytes(new byte[(4 - text.size() % 4) % 4]);
        return ref;
    }

    private static ByteBuffer putRef(final ByteBuffer aBuf, final int[] aRef) {
        return aBuf.putShort((short) aRef[0]).putShort((short) aRef[1]).putShort((short) aRef[2]);
    }

    /** A subheader of that length: its signature, its length less 20 (where readers check it), then its fields. */
    private static ByteBuffer subheader(final int aLen, final long aSignature) {
        return buffer(aLen).putLong(aSignature).putShort((short) (aLen - 20)).position(16);
    }

    private static ByteBuffer buffer(final int aLen) {
        return ByteBuffer.allocate(aLen).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The text in the charset, cut or blank-padded to the length. */
    private void text(final ByteBuffer aBuf, final @Nullable String aText, final int aLen) {
        byte[] bytes = (aText == null) ? new byte[0] : aText.getBytes(charset);
        aBuf.put(bytes, 0, Math.min(aLen, bytes.length));
        for (int i = bytes.length; i < aLen; i++) {
            aBuf.put((byte) ' ');
        }
    }
}
