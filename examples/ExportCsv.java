/*
 * Reads a CSV file into memory, gives each column a type from its cells, and wraps the cells in an
 * anonymous IDataTable. It then exports that table with the first supplier that hands back an
 * exporter for the output file's name. Each "Option=value" argument is matched to one of that
 * exporter's properties. A progress listener prints the start, the end and any failure. The
 * program exits with status 2 on too few arguments, and with 1 on an unserved output name, an
 * unknown option or a failed export.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.exporter.sas.sas7bdat.BdatExporterSupplier;
import net.ralsania.datatable.exporter.sas.xpt.XptExporterSupplier;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;

/**
 * Example caller of the SAS exporters: exports a CSV file to SAS7BDAT or XPT, picking the exporter
 * from the output file's name. The first line names the columns; cells are plain comma-separated
 * text, an empty cell is missing, and a column whose cells are all numbers is numeric.
 *
 * <pre>java -cp target/classes examples/ExportCsv.java INPUT.csv OUTPUT.xpt "Dataset Name=people"</pre>
 */
public class ExportCsv {
    public static void main(final String[] aArgs) throws IOException {
        if (aArgs.length < 2) {
            System.err.println("Usage: ExportCsv INPUT.csv OUTPUT.sas7bdat|OUTPUT.xpt [\"Option=value\" ...]");
            System.exit(2);
        }
        // Files.readAllLines decodes as UTF-8. An empty file makes lines.get(0) throw
        // IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(Path.of(aArgs[0]));
        // The limit -1 keeps trailing empty fields, so a header "a,b," gives three names, the last
        // one empty.
        String[] names = lines.get(0).split(",", -1);
        // Blank lines are dropped. Arrays.copyOf pads a short row with nulls and cuts a long one
        // to the header's width: with header a,b,c the line "1" becomes ["1", null, null].
        List<String[]> cells = lines.stream().skip(1).filter(l -> !l.isBlank())
            .map(l -> Arrays.copyOf(l.split(",", -1), names.length)).toList();
        List<DataTableColumnMeta> columns = new ArrayList<>();
        Object[][] rows = new Object[cells.size()][names.length];
        for (int c = 0; c < names.length; c++) {
            final int col = c;
            // Padding nulls become "" here, so the later checks see only trimmed strings.
            List<String> values = cells.stream().map(r -> (r[col] == null) ? "" : r[col].trim()).toList();
            // A column is numeric when every non-empty cell matches, as "1.", ".5" or "-3e2" do. A
            // column with no non-empty cells, or a table with no rows, is numeric too, since
            // allMatch holds for nothing to test.
            boolean numeric = values.stream().allMatch(v -> v.isEmpty() || v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"));
            for (int r = 0; r < rows.length; r++) {
                String v = values.get(r);
                // An empty cell becomes null, the missing value. Other cells become a Double in a
                // numeric column and the trimmed text otherwise.
                rows[r][c] = v.isEmpty() ? null : numeric ? (Object) Double.valueOf(v) : v;
            }
            // The length is the character count of the longest trimmed cell, or 1 only when there
            // are no rows. Label and display format are left null.
            columns.add(new DataTableColumnMeta(c, names[c].trim(), null, null,
                numeric ? DataValueType.NUMBER : DataValueType.STRING,
                values.stream().mapToInt(String::length).max().orElse(1)));
        }
        // The dataset name is the input file's name without its last extension: "people.data.csv"
        // gives "people.data", and a name without a dot stays as it is.
        String tableName = Path.of(aArgs[0]).getFileName().toString().replaceFirst("\\.[^.]*$", "");
        IDataTable table = new IDataTable() {
            @Override
            public DataTableMeta getMetaData() {
                return new DataTableMeta(tableName, null, columns);
            }

            @Override
            public IDataTableColumn getColumn(final int aColumnIndex) {
                // Each call streams the shared rows array afresh, so the exporter may read a
                // column more than once.
                return () -> Arrays.stream(rows).map(r -> r[aColumnIndex]);
            }

            @Override
            public IDataTableRow getRow(final long aRowIndex) {
                return c -> rows[(int) aRowIndex][c];
            }

            @Override
            public long getRowCount() {
                return rows.length;
            }
        };

        Path output = Path.of(aArgs[1]);
        // The SAS7BDAT supplier is asked before the XPT one. Each gets only the file name and no
        // file info, and the first non-null exporter wins.
        IDataTableExporter exporter = Stream.of(new BdatExporterSupplier(), new XptExporterSupplier())
            .map(s -> s.getDataTableExporter(output.getFileName().toString(), null))
            .filter(Objects::nonNull).findFirst().orElse(null);
        if (exporter == null) {
            System.err.println("No exporter serves " + output.getFileName() + ": name it .sas7bdat or .xpt");
            System.exit(1);
        }
        Map<Property, String> properties = new HashMap<>();
        for (int i = 2; i < aArgs.length; i++) {
            // The limit 2 keeps any further '=' in the value: "Dataset Name=a=b" gives the value
            // "a=b". An argument without '=' has one part and is rejected below.
            String[] option = aArgs[i].split("=", 2);
            // Option names match exactly and case-sensitively. A repeated option keeps its last
            // value, since put replaces the earlier one.
            Property property = exporter.getProperties().stream().filter(p -> p.getName().equals(option[0]))
                .findFirst().orElse(null);
            if (property == null || option.length < 2) {
                System.err.println("Unknown option '" + aArgs[i] + "'; the options are: "
                    + exporter.getProperties().stream().map(Property::getName).toList());
                System.exit(1);
            }
            properties.put(property, option[1]);
        }
        // The listener must be added before export to hear EXPORT_STARTED. Other event types, such
        // as ROW_EXPORTED, are ignored, and it never sets abort.
        exporter.addProgressListener(e -> {
            switch (e.getType()) {
                case EXPORT_STARTED -> System.out.println("Exporting " + aArgs[0] + " to " + output);
                case EXPORT_DONE -> System.out.println("Done: " + e.getRow() + " rows written to " + output);
                case EXPORT_FAILED -> System.out.println("Export failed");
                default -> { }
            }
        });
        try {
            // A null file info and no column indices export every column. Runtime exceptions, such
            // as an unknown column index, are reported like I/O failures.
            exporter.export(table, null, properties, output);
        } catch (IOException | RuntimeException ex) {
            System.err.println("Error: " + ex.getMessage());
            System.exit(1);
        }
    }
}
