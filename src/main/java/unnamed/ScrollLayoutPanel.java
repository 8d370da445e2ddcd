/*
 * Scroll panel tied to a ScrollContainer. It sits at the south border when the container is
 * vertical and at the east border otherwise, and when scrolling ends it pushes its offset back
 * into the container.
 */
package unnamed;

final class ScrollLayoutPanel extends ScrollPanel {
   private final ScrollContainer scrollBar;

   ScrollLayoutPanel(ScrollContainer v) {
      super(38);
      this.scrollBar = v;
   }

   public final int getKind() {
      return 26;
   }

   protected final Object getDefaultProperty(String key) {
      return "layout-data".equals(key)?(ScrollContainer.isVertical(this.scrollBar)?BorderConstraint.SOUTH:BorderConstraint.EAST):super.getDefaultProperty(key);
   }

   protected final void onScrollEnd() {
      if(ScrollContainer.isVertical(this.scrollBar)) {
         // The maximum passed to Ints.clamp is the content size minus the view size along the
         // container's axis.
         ScrollContainer.scrollYTo(this.scrollBar, Ints.clamp(this.getOffsetY(), ScrollContainer.getContentHeightValue(this.scrollBar) - ScrollContainer.getViewHeight(this.scrollBar)));
      } else {
         ScrollContainer.scrollXTo(this.scrollBar, Ints.clamp(this.getOffsetY(), ScrollContainer.getContentWidthValue(this.scrollBar) - ScrollContainer.getViewWidth(this.scrollBar)));
      }
   }
}
