/*
 * Keeps the body of a resource as raw bytes and hands out streams over them. load replaces the
 * inherited loading: an optional int before and after the body is skipped, readHeader parses the
 * header, and readBody reads getBodySize() bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BinaryResource extends AbstractModel {
   private byte[] data;

   public BinaryResource() {
   }

   public BinaryResource(DataInputStream stream, boolean framed) {
      super(stream, framed);
   }

   public final int getStartMarker() {
      return 1112757325;
   }

   public final int getEndMarker() {
      return 1111838276;
   }

   protected final void load(InputStream input, boolean framed) {
      try {
         this.loadTime = System.currentTimeMillis();
         DataInputStream stream = input instanceof DataInputStream?(DataInputStream)input:new DataInputStream(input);
         // A framed resource has one int before the body and one after; both are read and
         // discarded.
         if(framed) {
            stream.readInt();
         }

         this.readBody(this.readHeader(stream));
         if(framed) {
            stream.readInt();
         }
      } catch (Throwable thrown) {
         // Checked exceptions propagate unchanged even though load declares none.
         throw sneakyThrow(thrown);
      }
   }

   protected final void readBody(DataInputStream stream) throws IOException {
      // The buffer size comes from the header; the whole body is read into it.
      this.data = new byte[this.getBodySize()];
      stream.readFully(this.data);
   }

   /**
    * Each call gives an independent stream starting at offset 0 over the same array.
    */
   public final DataInputStream openStream() {
      return new DataInputStream(new ByteArrayInputStream(this.data));
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
