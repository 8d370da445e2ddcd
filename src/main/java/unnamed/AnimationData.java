/*
 * Holds the tables of one animation, filled by load from a stream or by Animation.copyFrom. The
 * tables index each other: an action lists frame ids, and a frame id selects its time and its
 * parts. A part id selects pieces in partData, a piece names a box in frameBoxes, and a box's
 * first entry indexes images. invalid and loading gate Animation's update and drawing, and
 * setExtent derives the extent fields from the header.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class AnimationData {
   public String name;
   public byte scale;
   public short originX;
   public short originY;
   public short boundsX;
   public short boundsY;
   public short boundsWidth;
   public short boundsHeight;
   public short delay;
   public Image[] images;
   public short[][] frameBoxes;
   public String[] imageNames;
   public short[][] spriteIds;
   public byte[][] partData;
   /**
    * Per action: [0] multiplies each frame's time, and [1] is the loop limit, with -1 meaning
    * endless.
    */
   public byte[][] actionTimings;
   public byte[][] actionFrames;
   /**
    * Per frame: [1] is the frame's length in updates, scaled by the action's multiplier.
    */
   public byte[][] frameTimes;
   public short[][] frameParts;
   public boolean loading;
   private Animation owner;
   public boolean invalid;
   /** Extent around the origin (from the header box): width = |left| + |right|. */
   public int left;
   public int right;
   public int top;
   public int bottom;
   /** Set once the tables have loaded, so a zero extent is a real one. */
   public boolean measured;
   public AnimationData() {}

   /**
    * Ends with invalid set, so Animation ignores this object until load or copyFrom clears the
    * flag.
    */
   public AnimationData(Animation owner) {
      this.owner = owner;
      this.invalid = false;
      this.loading = false;
      this.invalid = true;
   }

   public final void load(DataInputStream stream) {
      try {
         this.loading = true;
         // The leading string is read and dropped; name is not set from it.
         stream.readUTF();
         this.scale = stream.readByte();
         this.originX = stream.readShort();
         this.originY = stream.readShort();
         this.boundsX = stream.readShort();
         this.boundsY = stream.readShort();
         this.boundsWidth = stream.readShort();
         this.boundsHeight = stream.readShort();
         this.delay = stream.readShort();
         this.setExtent();
         // boxes hold only an image index when set, else an image index and a region
         boolean compactBoxes = stream.readBoolean();
         short count;
         this.actionTimings = new byte[count = stream.readShort()][2];
         this.actionFrames = new byte[count][];

         short length;
         int index;
         int entry;
         for(index = 0; index < count; ++index) {
            this.actionTimings[index][0] = stream.readByte();
            this.actionTimings[index][1] = stream.readByte();
            // Four shorts per action are read only to keep the stream aligned.
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            this.actionFrames[index] = new byte[length = stream.readShort()];

            for(entry = 0; entry < length; ++entry) {
               // Values are stored as shorts but kept as bytes, here and in frameTimes and
               // partData: 200 becomes -56.
               this.actionFrames[index][entry] = (byte)stream.readShort();
            }
         }

         this.frameTimes = new byte[count = stream.readShort()][2];
         this.frameParts = new short[count][];

         for(index = 0; index < count; ++index) {
            this.frameTimes[index][0] = (byte)stream.readShort();
            this.frameTimes[index][1] = (byte)stream.readShort();
            // Four shorts per entry, so 3 parts give a 12-short row.
            this.frameParts[index] = new short[(length = stream.readShort()) << 2];

            for(entry = 0; entry < length; ++entry) {
               this.frameParts[index][entry << 2] = stream.readShort();
               this.frameParts[index][(entry << 2) + 1] = stream.readShort();
               this.frameParts[index][(entry << 2) + 2] = stream.readShort();
               this.frameParts[index][(entry << 2) + 3] = stream.readShort();
            }
         }

         this.spriteIds = new short[count = stream.readShort()][1];
         this.partData = new byte[count][];

         for(index = 0; index < count; ++index) {
            this.spriteIds[index][0] = stream.readShort();
            this.partData[index] = new byte[(length = stream.readShort()) << 2];

            for(entry = 0; entry < length; ++entry) {
               this.partData[index][entry << 2] = (byte)stream.readShort();
               this.partData[index][(entry << 2) + 1] = (byte)stream.readShort();
               this.partData[index][(entry << 2) + 2] = (byte)stream.readShort();
               this.partData[index][(entry << 2) + 3] = (byte)stream.readShort();
            }

            // Four trailing shorts per part entry are skipped to keep the stream aligned.
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
         }

         // Rows are 1 short wide when compactBoxes is set and 5 otherwise; Animation tells the two
         // kinds apart by row length.
         this.frameBoxes = new short[count = stream.readShort()][compactBoxes?1:5];

         for(index = 0; index < count; ++index) {
            this.frameBoxes[index][0] = stream.readShort();
            if(!compactBoxes) {
               this.frameBoxes[index][1] = stream.readShort();
               this.frameBoxes[index][2] = stream.readShort();
               this.frameBoxes[index][3] = stream.readShort();
               this.frameBoxes[index][4] = stream.readShort();
            }
         }

         short imageCount;
         this.images = new Image[(imageCount = stream.readShort())];
         // embedded images, or names of images held by the image loader
         if((this.owner.extra & 1) != 0) {
            for(index = 0; index < imageCount; ++index) {
               byte[] bytes = new byte[stream.readInt()];
               stream.readFully(bytes);
               this.images[index] = ModelCache.INSTANCE.fromBytes(bytes).getImage();
            }
         } else {
            this.imageNames = new String[imageCount];

            for(index = 0; index < imageCount; ++index) {
               this.imageNames[index] = stream.readUTF();
               AbstractModel resource;
               if((resource = ModelCache.INSTANCE.getFromCache(this.imageNames[index])) != null) {
                  this.images[index] = resource.getImage();
               }
            }
         }

         // These flags change only after every table has been read.
         this.loading = false;
         this.invalid = false;
         this.measured = true;
      } catch (Exception e) {
         DebugConsole.logError("初始化动画数据出错:", e);
      }
   }

   /** The header box: left/right are boundsX/boundsY, top/bottom are originX/originY. */
   final void setExtent() {
      this.left = this.boundsX;
      this.right = this.boundsY;
      this.top = this.originX;
      this.bottom = this.originY;
   }
}
