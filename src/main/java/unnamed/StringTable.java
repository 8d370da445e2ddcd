/*
 * Holds rows of strings addressed by key or by position, with values found by column name.
 * ArrayLoader.read fills the table through setKeys, setColumns and putRow. setKeys must come
 * before the first putRow, since the row array is sized from the key count. Lookups scan the
 * columns linearly and take the first matching name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StringTable extends AbstractModel {
   private Object[] rows;
   private Hashtable rowsByKey;
   private String[] keys;
   private String[] columns;

   private StringTable() {
   }

   public StringTable(DataInputStream stream, boolean framed) {
      super(stream, framed);
   }

   public static StringTable create(String name) {
      StringTable table;
      (table = new StringTable()).name = name;
      return table;
   }

   public final int getStartMarker() {
      return 1129860428;
   }

   /**
    * PngImage returns the same end value.
    */
   public final int getEndMarker() {
      return 1128615492;
   }

   protected final void readBody(DataInputStream stream) throws IOException {
      ArrayLoader.read(this, stream);
   }

   public final int size() {
      return this.rows.length;
   }

   /**
    * Returns null when either the key or the column is unknown.
    */
   public final Object get(String key, String column) {
      Object row;
      if((row = this.rowsByKey.get(key)) != null) {
         String[] values = (String[])row;

         for(int index = 0; index < this.columns.length; ++index) {
            if(this.columns[index].equals(column)) {
               return values[index];
            }
         }
      }

      return null;
   }

   public final String get(int row, String column) {
      for(int index = 0; index < this.columns.length; ++index) {
         if(this.columns[index].equals(column)) {
            return ((String[])this.rows[row])[index];
         }
      }

      return null;
   }

   public final void setColumns(String[] columns) {
      this.columns = columns;
   }

   public final void setKeys(String[] keys) {
      this.keys = keys;
   }

   public final String[] getKeys() {
      return this.keys;
   }

   public final String getKey(int index) {
      return this.keys[index];
   }

   public final String getAttrText(String key, String column) {
      return (String)this.get(key, column);
   }

   /**
    * A repeated key replaces its map entry, but the earlier index keeps its row.
    */
   public final void putRow(String key, int index, String[] values) {
      if(this.rows == null) {
         this.rows = new Object[this.keys.length];
      }

      if(this.rowsByKey == null) {
         this.rowsByKey = new Hashtable();
      }

      this.rows[index] = values;
      this.rowsByKey.put(key, values);
   }
}
