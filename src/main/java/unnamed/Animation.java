/*
 * Plays a keyframed animation whose tables live in an AnimationData. update() counts ticks and
 * steps through the frame list of the current action. drawAt() builds the current frame from
 * parts, and each part is made of pieces; each piece is a box of one image, drawn by Painter with
 * a transform combined from the piece, the part and this object. Tables arrive through readBody
 * from the stream constructor or through copyFrom, or are shared by the copy constructor.
 * setAction picks the action and resets the frame and loop counters, and hasReachedLoopLimit and
 * isFinished read the per-action loop limit to tell callers when playback has ended.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends AbstractModel {
   public AnimationData data;
   /** The same object as data, under the name other screens use. */
   public AnimationData template;
   public int x;
   public int y;
   /**
    * Column index into Painter.transformTable; each part's own transform picks the row, so the two
    * combine per part.
    */
   public int transform;
   /**
    * Position within actionFrames[action], not a frame id; the frame id is the byte stored at this
    * position.
    */
   private int frameIndex;
   public int action;
   /**
    * Counts how often frameIndex arrived at the last position of the action; compared with the
    * action's loop limit.
    */
   private int loopCount;
   /**
    * Number of update calls spent on the current frame; reset to 0 on each frame change.
    */
   private int tick = 0;
   private Image overlay;
   private int overlayX;
   private int overlayY;
   private boolean visible = true;

   private Animation() {
   }

   public Animation(DataInputStream stream, boolean framed) {
      super(stream, framed);
   }

   /**
    * The new data starts with invalid set, so update, drawAt and setAction do nothing until load
    * or copyFrom fills the tables.
    */
   public static Animation create(String name) {
      Animation animation;
      (animation = new Animation()).name = name;
      animation.data = new AnimationData(animation);
      animation.template = animation.data;
      return animation;
   }

   /**
    * With deepCopy the copy gets its own AnimationData whose fields point at the same arrays and
    * images as the source, so its loading and invalid flags are separate; without it both objects
    * share one data object. Playback state such as action, frameIndex and position is not copied
    * and starts at zero.
    */
   public Animation(Animation source, boolean deepCopy) {
      this.flags = source.flags;
      this.extra = source.extra;
      this.name = source.name;
      this.length = source.length;
      if(deepCopy) {
         this.data = new AnimationData(this);
         this.copyFrom(source.data);
      } else {
         this.data = source.data;
      }
      this.template = this.data;
   }

   /**
    * The existing data object is reused, so other animations sharing it see the new tables; only
    * frameIndex and loopCount are reset, while action and tick keep their values.
    */
   protected final void readBody(DataInputStream stream) {
      if(this.data == null) {
         this.data = new AnimationData(this);
      }
      this.template = this.data;

      this.data.load(stream);
      this.frameIndex = 0;
      this.loopCount = 0;
   }

   public final void setImages(Image[] images) {
      this.data.images = images;
   }

   /**
    * Skipped while the data is invalid or loading. A frame lasts actionTimings[action][0] times
    * frameTimes[frame][1] updates: with 2 and 3 the frame changes on the sixth call. Any exception
    * from a bad index resets action and frameIndex to 0.
    */
   public final void update() {
      if(!this.data.invalid && !this.data.loading) {
         try {
            if(!this.hasReachedLoopLimit()) {
               ++this.tick;
               byte frame = this.data.actionFrames[this.action][0 + this.frameIndex];
               if(this.tick >= this.data.actionTimings[this.action][0] * this.data.frameTimes[frame][1]) {
                  // loopCount rises on arriving at the last position, not on wrapping: with 4
                  // frames it counts on the step from position 2 to 3, and with a single frame
                  // every step counts.
                  this.frameIndex = (this.frameIndex + 1) % this.data.actionFrames[this.action].length;
                  if(this.frameIndex == this.data.actionFrames[this.action].length - 1) {
                     ++this.loopCount;
                  }

                  this.tick = 0;
               }
            }

            return;
         } catch (Exception e) {
            this.action = 0;
            this.frameIndex = 0;
            return;
         }
      }
   }

   public final void draw(Graphics graphics) {
      this.drawAt(graphics, this.x, this.y);
   }

   public final void drawAt(Graphics graphics, int x, int y) {
      if(!this.data.invalid) {
         // Anchor 3 is HCENTER|VCENTER, so the overlay is centred on its offset point; it is drawn
         // even when visible is false.
         if(this.overlay != null) {
            graphics.drawImage(this.overlay, x + this.overlayX, y + this.overlayY, 3);
         }

         if(this.visible) {
            AnimationData data = this.data;
            int transform = this.transform;
            int action = this.action;
            int frameIndex = this.frameIndex;

            try {
               graphics.setColor(255, 0, 0);
               byte frame = data.actionFrames[action][frameIndex + 0];
               short[] parts = data.frameParts[frame];
               // Each part takes four shorts: a part id into partData, x, y and a transform.
               int partCount = parts.length / 4;

               for(int part = 0; part < partCount; ++part) {
                  short partId = parts[0 + (part << 2)];
                  byte[] pieces = data.partData[partId];
                  short partX = parts[1 + (part << 2)];
                  short partY = parts[2 + (part << 2)];
                  short partTransform = (short)Painter.transformTable[parts[3 + (part << 2)]][transform];
                  boolean mirrored;
                  // For these combined transforms the part's x offset is mirrored about the
                  // animation origin.
                  switch(partTransform) {
                  case 1:
                  case 2:
                  case 4:
                  case 7:
                     mirrored = true;
                     break;
                  default:
                     mirrored = false;
                     break;
                  }

                  if(mirrored) {
                     partX = (short)(-partX);
                  }

                  // Each piece takes four bytes: a box index into frameBoxes, x, y and its own
                  // transform, which is combined with the part's.
                  int pieceCount = pieces.length / 4;

                  for(int piece = 0; piece < pieceCount; ++piece) {
                     short boxIndex = (short)pieces[0 + (piece << 2)];
                     short[] box = data.frameBoxes[boxIndex];
                     short pieceX = (short)pieces[1 + (piece << 2)];
                     short pieceY = (short)pieces[2 + (piece << 2)];
                     short pieceTransform;
                     int boxWidth = 0;
                     int boxHeight = 0;
                     // The size feeds only the odd-size corrections below and stays 0 when the
                     // image is missing.
                     if(box.length == 5) {
                        boxWidth = box[3];
                        boxHeight = box[4];
                     } else if(data.images[box[0]] != null) {
                        boxWidth = data.images[box[0]].getWidth();
                        boxHeight = data.images[box[0]].getHeight();
                     }
                     // Corrects mirrored pieces by the parity of the box size: in case 1 a pieceX
                     // of 10 with a boxWidth of 7 becomes -11. Cases 5 and 7 adjust x by the
                     // height's parity instead of the width's.
                     switch(pieceTransform = (short)Painter.transformTable[pieces[3 + (piece << 2)]][partTransform]) {
                     case 1:
                        pieceX = (short)(-pieceX - (boxWidth & 1));
                        pieceY -= boxHeight & 1;
                        break;
                     case 2:
                        pieceX = (short)(-pieceX - (boxWidth & 1));
                        break;
                     case 3:
                        pieceY -= boxHeight & 1;
                        break;
                     case 4:
                        pieceX = (short)(-pieceX);
                        break;
                     case 5:
                        pieceX -= boxHeight & 1;
                        break;
                     case 7:
                        pieceX = (short)(-pieceX - (boxHeight & 1));
                        break;
                     default:
                        break;
                     }

                     // This point is the centre of the drawn piece, since anchor 3 is passed to
                     // Painter.
                     int drawX = x + partX + pieceX;
                     int drawY = y + partY + pieceY;
                     // a box is either a region of an image or a whole image
                     if(box.length == 5) {
                        short imageIndex = box[0];
                        short regionX = box[1];
                        short regionY = box[2];
                        short regionWidth = box[3];
                        short regionHeight = box[4];
                        if(data.images[imageIndex] != null) {
                           Painter.drawRegion(graphics, data.images[imageIndex], regionX, regionY, regionWidth, regionHeight, pieceTransform, drawX, drawY, 3);
                        }
                     } else if(box.length == 1) {
                        short imageIndex = box[0];
                        if(data.images[imageIndex] != null) {
                           Painter.drawRegion(graphics, data.images[imageIndex], 0, 0, -1, -1, pieceTransform, drawX, drawY, 3);
                        }
                     }
                  }
               }

               return;
            } catch (Exception e) {
               DebugConsole.logError("AnimationModel draw ", e);
               return;
            }
         }
      }
   }

   /**
    * Ignored while the data is invalid; an out-of-range action throws rather than being clamped.
    * tick keeps its value.
    */
   public final void setAction(int action) {
      if(!this.data.invalid) {
         if(action < 0 || action >= this.data.actionTimings.length) {
            throw new IndexOutOfBoundsException();
         }

         this.action = action;
         this.frameIndex = 0;
         this.loopCount = 0;
      }
   }

   /**
    * Sets the flag on the data object, so every Animation sharing it stops advancing in update.
    */
   public final void setLoading(boolean loading) {
      this.data.loading = loading;
   }

   // a limit of -1 means the action loops forever
   private boolean hasReachedLoopLimit() {
      // Example: a limit of 2 with 4 frames stops once frameIndex reaches position 3 for the
      // second time, leaving the last frame shown; a limit of 0 holds the first frame.
      if(this.data.actionTimings[this.action][1] == -1) {
         return false;
      } else if(this.loopCount >= this.data.actionTimings[this.action][1]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True once the loop limit is reached, or when on the last position with tick one short of the
    * frame's length, so the next update would wrap: with a length of 6, tick 5 on the last frame
    * returns true.
    */
   public final boolean isFinished() {
      if(this.hasReachedLoopLimit()) {
         return true;
      } else {
         byte frame = this.data.actionFrames[this.action][0 + this.frameIndex];
         if(this.tick >= this.data.actionTimings[this.action][0] * this.data.frameTimes[frame][1] - 1) {
            if(this.frameIndex >= this.data.actionFrames[this.action].length - 1) {
               return true;
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Copies field values only, so arrays and images stay shared with source; loading is not
    * copied. setExtent then rebuilds left, right, top and bottom from the copied header.
    */
   public final void copyFrom(AnimationData source) {
      this.data.name = source.name;
      this.data.scale = source.scale;
      this.data.originX = source.originX;
      this.data.originY = source.originY;
      this.data.boundsX = source.boundsX;
      this.data.boundsY = source.boundsY;
      this.data.boundsWidth = source.boundsWidth;
      this.data.boundsHeight = source.boundsHeight;
      this.data.delay = source.delay;
      this.data.images = source.images;
      this.data.frameBoxes = source.frameBoxes;
      this.data.imageNames = source.imageNames;
      this.data.spriteIds = source.spriteIds;
      this.data.partData = source.partData;
      this.data.actionTimings = source.actionTimings;
      this.data.actionFrames = source.actionFrames;
      this.data.frameTimes = source.frameTimes;
      this.data.frameParts = source.frameParts;
      this.data.invalid = source.invalid;
      this.data.measured = source.measured;
      this.data.setExtent();
   }

   public final int getEndMarker() {
      return 1095061060;
   }

   public final int getStartMarker() {
      return 1095650644;
   }

   // the overlay offset is fixed; the given coordinates are not used
   public final void setImage(Image image, int x, int y) {
      this.overlay = image;
      this.overlayX = 0;
      this.overlayY = -3;
   }

   /**
    * Hides only the frame pieces; the overlay from setImage is still drawn.
    */
   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
}
