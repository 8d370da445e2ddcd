/*
 * Task that, on each run while the node is shown, moves a TextNode's textX by its scroll step,
 * reversing direction once textX leaves minValue..maxValue. It asks to be removed when the node is
 * no longer enabled in its tree.
 */
package unnamed;

final class ScrollStepHandler implements Task {
   private final int minValue;
   private final int maxValue;
    private final TextNode cursor;

   ScrollStepHandler(TextNode c, int min, int max) {
      this.cursor = c;
      this.minValue = min;
      this.maxValue = max;
   }

   public final void onRemoved(int hash) {
   }

   public final boolean execute(int hash) {
      if(this.cursor.isShown()) {
         if(this.cursor.textX < this.minValue || this.cursor.textX > this.maxValue) {
            TextNode.reverseScrollDir(this.cursor);
         }

         this.cursor.textX += TextNode.scrollDirOf(this.cursor);
      }

      return !this.cursor.isEnabledInTree();
   }
}
