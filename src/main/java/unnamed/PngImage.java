/*
 * Turns a compact stored image into a standard PNG and decodes it with Image.createImage. The
 * stored form lacks the signature, the chunk types, the IHDR length and all CRCs. readBody writes
 * these back around the stored data, with crc32 supplying each checksum from the table built in
 * the static block, and a fixed end chunk closes the file. getImage returns the decoded result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PngImage extends AbstractModel {
   private Image image;
   private static final byte[] SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static final byte[] IHDR = new byte[]{73, 72, 68, 82};
   private static final byte[] PLTE = new byte[]{80, 76, 84, 69};
   private static final byte[] TRNS = new byte[]{116, 82, 78, 83};
   private static final byte[] IDAT = new byte[]{73, 68, 65, 84};
   /**
    * A complete end chunk: its zero length, its type and its CRC.
    */
   private static final byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static final int[] CRC_TABLE;

   private PngImage() {
   }

   public PngImage(DataInputStream stream, boolean framed) {
      super(stream, framed);
   }

   public static PngImage create(String name) {
      PngImage png;
      (png = new PngImage()).name = name;
      return png;
   }

   public final int getStartMarker() {
      return 1129336391;
   }

   public final int getEndMarker() {
      return 1128615492;
   }

   // rebuilds a PNG file from the stored chunk data, adding chunk headers and CRCs
   protected final void readBody(DataInputStream stream) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.write(SIGNATURE);
         output.writeInt(13);
         output.write(IHDR);
         // The header data is always 13 bytes, matching the length written just above.
         byte[] chunk = new byte[13];
         stream.readFully(chunk);
         output.write(chunk);
         byte[] crcInput = new byte[IHDR.length + chunk.length];
         System.arraycopy(IHDR, 0, crcInput, 0, IHDR.length);
         System.arraycopy(chunk, 0, crcInput, IHDR.length, chunk.length);
         // Each CRC covers the chunk type and data, not the length.
         output.writeInt(crc32(crcInput, 0, crcInput.length));
         int chunkLength;
         // without a palette the remaining bytes are exactly the image data
         if((chunkLength = stream.readInt()) != stream.available()) {
            output.writeInt(chunkLength);
            output.write(PLTE);
            chunk = new byte[chunkLength];
            stream.readFully(chunk);
            output.write(chunk);
            crcInput = new byte[PLTE.length + chunk.length];
            System.arraycopy(PLTE, 0, crcInput, 0, PLTE.length);
            System.arraycopy(chunk, 0, crcInput, PLTE.length, chunk.length);
            output.writeInt(crc32(crcInput, 0, crcInput.length));
            if(stream.readByte() == 1) {
               chunkLength = stream.readInt();
               output.writeInt(chunkLength);
               output.write(TRNS);
               chunk = new byte[chunkLength];
               stream.readFully(chunk);
               output.write(chunk);
               crcInput = new byte[TRNS.length + chunk.length];
               System.arraycopy(TRNS, 0, crcInput, 0, TRNS.length);
               System.arraycopy(chunk, 0, crcInput, TRNS.length, chunk.length);
               output.writeInt(crc32(crcInput, 0, crcInput.length));
            }

            chunkLength = stream.readInt();
         }

         output.writeInt(chunkLength);
         output.write(IDAT);
         chunk = new byte[chunkLength];
         stream.readFully(chunk);
         output.write(chunk);
         crcInput = new byte[IDAT.length + chunk.length];
         System.arraycopy(IDAT, 0, crcInput, 0, TRNS.length);
         System.arraycopy(chunk, 0, crcInput, IDAT.length, chunk.length);
         output.writeInt(crc32(crcInput, 0, crcInput.length));
         output.write(IEND_CHUNK);
         output.close();
         buffer.close();
         crcInput = buffer.toByteArray();
         // Read and decode errors propagate unchanged through sneakyThrow.
         this.image = Image.createImage(crcInput, 0, crcInput.length);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Table-driven CRC-32: starts at all ones, folds in each byte through the low eight bits of crc
    * xor byte, and complements the result. Sign-extended bytes are harmless because of the & 255
    * mask.
    */
   private static final int crc32(byte[] bytes, int offset, int count) {
      int crc;
      int value;
      for(crc = -1; --count >= 0; crc = CRC_TABLE[(crc ^ value) & 255] ^ crc >>> 8) {
         value = bytes[offset++];
      }

      return ~crc;
   }

   public final Image getImage() {
      return this.image;
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      int[] table = new int[256];

      // Each entry is its index run through eight shift steps with the reflected polynomial
      // 0xedb88320.
      for(int index = 0; index < 256; ++index) {
         int value = index;
         int bit = 8;

         while(--bit >= 0) {
            value = (value & 1) != 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1;
         }

         table[index] = value;
      }

      CRC_TABLE = table;
   }
}
