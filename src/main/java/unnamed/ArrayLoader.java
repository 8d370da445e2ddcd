package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * Reader of the CXML body (StringTable), big-endian, UTF = u2 length + modified UTF-8:
 * s2   C                         column count
 * C  x UTF column name
 * s2   R                         row count
 * R  x { UTF row key ; C x UTF value }
 * Rows keep their stream order (index 0..R-1); in a record definition each row is one field,
 * keyed by the field name, with columns such as type, state, parm.
 * </pre>
 */
public final class ArrayLoader {
    private ArrayLoader() {
    }

    public static void read(StringTable table, DataInputStream stream) throws IOException {
        // Counts are signed shorts, so up to 32767. A higher stored count reads as negative and
        // the allocation throws.
        String[] columns = new String[stream.readShort()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = stream.readUTF();
        }
        String[] keys = new String[stream.readShort()];
        String[][] rows = new String[keys.length][];
        for (int r = 0; r < keys.length; r++) {
            keys[r] = stream.readUTF();
            rows[r] = new String[columns.length];
            for (int c = 0; c < columns.length; c++) {
                rows[r][c] = stream.readUTF();
            }
        }
        // The table is filled only after the whole body has been read, so a stream that ends early
        // throws before the table is touched.
        table.setColumns(columns);
        table.setKeys(keys);
        for (int r = 0; r < keys.length; r++) {
            table.putRow(keys[r], r, rows[r]);
        }
    }
}
