/*
 * Reads a table of rows from a binary stream. The types string picks the format. Without a comma
 * it is one type name, and each row is built by createModule and numbered through "gid". With
 * commas it is a list of field types, and each row is a plain DataModule read field by field in
 * that order. The constructor sets typeCode and definition before readBody, which depends on them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TableReader extends DataModule {
    private String typeName;
    private String[] fieldTypes;
    private RecordList rows;

    public TableReader(InputStream stream, StringTable table, String types) throws IOException {
        if (types != null) {
            // 44 is the comma character, the same separator that split uses below. A null types
            // string leaves both formats unset, so every row is skipped.
            if (types.indexOf(44) == -1) {
                this.typeName = types;
            } else {
                fieldTypes = StringUtil.split(types, ',');
            }
        }

        // The table name must contain a "."; otherwise substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        typeCode = table.name.substring(0, table.name.indexOf("."));
        definition = table;
        this.readBody(stream instanceof DataInputStream ? (DataInputStream)stream : new DataInputStream(stream));
    }

    protected final void readBody(DataInputStream stream) throws IOException {
    	props = new GroupSizes(definition.getKeys());

        // The count is a signed short, so a value above 32767 reads as negative and no rows are
        // read.
        int count = stream.readShort();
        rows = new RecordList();

        for(int row = 0; row < count; ++row) {
            DataModule record;
            if (fieldTypes != null) {
                record = new DataModule();

                for(int field = 0; field < fieldTypes.length; ++field) {
                    if ("byte".equals(fieldTypes[field])) {
                        // Field names join the type and its position. Example: types "byte,string"
                        // give "byte0" and "string1". An unknown type name reads no bytes at all,
                        // so later fields are read from that point.
                        record.setInt2(new StringBuffer().append("byte").append(field).toString(), stream.readByte());
                    } else if ("short".equals(fieldTypes[field])) {
                        record.setInt2(new StringBuffer().append("short").append(field).toString(), stream.readShort());
                    } else if ("int".equals(fieldTypes[field])) {
                        record.setInt2(new StringBuffer().append("int").append(field).toString(), stream.readInt());
                    } else if ("string".equals(fieldTypes[field])) {
                        record.setString(new StringBuffer().append("string").append(field).toString(), stream.readUTF());
                    }
                }

                rows.add(record);
            } else if (typeName != null) {
                record = createModule(stream, typeName, null);
                (record).setInt2("gid", row);
                rows.add(record);
            }
        }

    }

    public final RecordList getRows() {
        return this.rows;
    }
}
