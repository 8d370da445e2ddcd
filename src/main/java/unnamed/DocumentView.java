/*
 * Shows one Box at a time out of many. Each added box goes into the cursor container and its tab
 * into the scroll pane, and focusedBox names the one box kept selected and visible. When no box is
 * focused, a placeholder body box made on demand is shown in place of the scroll pane. Left and
 * right key codes set by attributes cycle focus through the tabs whose visible2 flag is set; other
 * key input goes to the focused box's FocusManager.
 */
package unnamed;

public final class DocumentView extends ListContainer {
   private Box body;
   private int leftKey;
   private int rightKey;
   private final ScrollContainer scrollPane;
   private final Component cursor;
   private Box focusedBox;

   public DocumentView() {
      this(20);
   }

   private DocumentView(int type) {
      super(20);
      this.scrollPane = new FixedLayoutPanel();
      this.scrollPane.setVertical(true);
      this.scrollPane.setScrollable(false);
      this.scrollPane.setShowIndicators(true);
      super.addChild(this.scrollPane);
      this.cursor = new ButtonEventHandler(this);
      super.addChild(this.cursor);
   }

   public final boolean setAttribute(int id, String value) {
      int key;
      if(43 == id) {
         key = StyleParser.parseInt(value);
         this.leftKey = key;
         return true;
      } else if(44 == id) {
         key = StyleParser.parseInt(value);
         this.rightKey = key;
         return true;
      } else {
         return super.setAttribute(id, value);
      }
   }

   public final Object getAttribute(int id) {
      if(46 == id) {
         return this.focusedBox;
      } else {
         return super.getAttribute(id);
      }
   }

   public final Component childAt(int index) {
      // Slot 21 builds the placeholder body on first request and puts it into the cursor; slots 22
      // and 23 expose the scroll pane and the cursor.
      if(21 == index) {
         if(this.body == null) {
            this.body = new Box();
            this.attachBody();
         }
         return this.body;
      } else if(22 == index) {
         return this.scrollPane;
      } else if(23 == index) {
         return this.cursor;
      }

      return super.childAt(index);
   }

   public final boolean hasFocus() {
      return false;
   }

   public final Layout getLayout() {
      return BorderLayout.INSTANCE;
   }

   public final Box getFocusedBox() {
      return this.focusedBox;
   }

   public final void setFocusedBox(Box box) {
      // Only null or a box already under the cursor is accepted; anything else is ignored. The old
      // box is deactivated with notifyOwner false, so it does not call back here. Passing the box
      // that is already focused deselects and reselects it, so its onLeave and then its onEnter
      // script run.
      if(box == null || box.parent == this.cursor) {
         if(this.focusedBox != null) {
            this.focusedBox.setActive(false, false);
            this.focusedBox.setVisible(false);
         }

         this.focusedBox = box;
         if(box != null) {
            box.setActive(true, false);
            box.setVisible(true);
            // The scroll pane holds the tabs of all boxes; the focused box's tab is scrolled into
            // view.
            this.scrollPane.scrollIntoView(box.getFocus(), false);
         }

         if(this.body != null) {
            this.body.setVisible(this.focusedBox == null);
            this.scrollPane.setVisible(this.focusedBox != null);
         }
      }

   }

   private void attachBody() {
      if(this.body != null) {
         this.cursor.addChild(this.body);
         this.body.setVisible(this.focusedBox == null);
         this.scrollPane.setVisible(this.focusedBox != null);
      }

   }

   public final Component addChild(Component comp) {
      if(comp instanceof Box) {
         Box box = (Box)comp;

         if(box != null && box.parent != this.cursor) {
            this.scrollPane.addChild(box.getFocus());
            this.cursor.addChild(box);
            // Reads as (a box is focused and this one is not selected) or this one is disabled.
            // Example: the first enabled box added to an empty view becomes focused, a later
            // enabled but unselected one is hidden, and a disabled one is always hidden.
            if(this.focusedBox != null && !box.hasFocus2() || !box.isEnabled()) {
               box.setVisible(false);
            } else {
               this.setFocusedBox(box);
            }
         }
      }

      return this;
   }

   public final void clearItems() {
      if(this.body != null)
         this.body.removeFromParent();

      super.clearItems();
   }

   public final void removeAllChildren() {
      this.cursor.removeAllChildren();
      this.scrollPane.removeAllChildren();
      // The body goes back into the emptied cursor before focus is cleared, so clearing can show
      // it again.
      this.attachBody();
      this.setFocusedBox((Box)null);
   }

   protected final void moveFocus(boolean forward, boolean clearIfNone) {
      Component start;
      // With no focused box, the walk starts at the first tab going forward or at the last going
      // back.
      Component current = start = this.focusedBox != null?this.focusedBox.getFocus():(forward?this.scrollPane.getContent().getFirstChild():this.scrollPane.getContent().getLastChild());
      // That end tab is taken directly when visible, because the loop below starts by stepping
      // past its start.
      if(this.focusedBox == null && current != null && ((ToggleControl)current).isVisible2()) {
         current.canHandleEvents();
         return;
      }

      // cerca ciclicamente il prossimo elemento visibile
      while(current != null) {
         // Stepping off either end wraps to the other, and coming back to start means no other tab
         // is visible. Example: tabs A, B and C with focus on C, moving forward: the next sibling
         // is null, so the walk wraps to A, and if A is hidden it tries B.
         if((current = forward?current.nextSibling:current.prevSibling) == null) {
            current = forward?this.scrollPane.getContent().getFirstChild():this.scrollPane.getContent().getLastChild();
         }

         if(current != null) {
            if(current == start) {
               break;
            }

            if(((ToggleControl)current).isVisible2()) {
               // BoxFocus.canHandleEvents focuses the tab's box unless the tab's script takes the
               // event.
               current.canHandleEvents();
               return;
            }
         }
      }

      if(clearIfNone) {
         this.setFocusedBox((Box)null);
      }

   }

   public final void focusFirst() {
      // Moves forward from the current focus and never clears it; while a box is focused it does
      // not restart at the first tab.
      this.moveFocus(true, false);
   }

   public final boolean dispatchByte(byte type, int keyCode) {
      if(this.focusedBox != null) {
         // With type 10 or 12 the left and right key codes move focus; every other input,
         // including those types with other keys, goes to the focused box.
         if(type == 10 || type == 12) {
            if(keyCode == this.leftKey) {
               this.moveFocus(false, false);
               return true;
            }

            if(keyCode == this.rightKey) {
               this.moveFocus(true, false);
               return true;
            }
         }

         return this.focusedBox.getManager().dispatchByte(type, keyCode);
      } else {
         return false;
      }
   }

   protected final void propagateAttach(Component target, boolean attached) {
      if(attached) {
         this.onAttachedTo(target);
      } else {
         this.onDetachedFrom(target);
      }

   }

   protected final void onParentChanged(Component newParent) {
      FocusManager focusManager;
      if((focusManager = this.getManager()) != null) {
         focusManager.register(this);
      }

   }

   static Box focusedBoxOf(DocumentView view) {
      return view.focusedBox;
   }
}
