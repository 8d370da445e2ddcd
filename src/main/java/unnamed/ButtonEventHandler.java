/*
 * Component that takes the center slot under BoxLayout2 for a DocumentView; when the view's
 * focused box is removed as its child, it tells the view to move focus.
 */
package unnamed;

final class ButtonEventHandler extends Component {
   private final DocumentView documentView;

   ButtonEventHandler(DocumentView v) {
      super(23);
      this.documentView = v;
   }

   public final Layout getLayout() {
      return BoxLayout2.INSTANCE;
   }

   public final LayoutData getLayoutData() {
      return BorderConstraint.CENTER;
   }

   protected final void onChildRemoved(Component c) {
      if(c == DocumentView.focusedBoxOf(this.documentView)) {
         this.documentView.moveFocus(true, true);
      }

   }
}
