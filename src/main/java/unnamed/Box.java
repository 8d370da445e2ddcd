/*
 * A single page held by a DocumentView, paired with a BoxFocus tab in its child slot 19 and its
 * own FocusManager for the controls inside it. Attribute ids send the title and subtitle to the
 * tab. They also set the hovered flag, which is the tab's visible2 state and decides whether the
 * box can take focus, and the selected flag, which setActive switches while running the onEnter or
 * onLeave script. The owning view is found in onParentChanged, and its focus is kept in step
 * whenever hover or selection changes.
 */
package unnamed;

public final class Box extends Component {
   private static final Layout layoutType;
   private String title;
   private String url;
   /**
    * Set in onParentChanged only when the new parent's parent is a DocumentView, as when
    * DocumentView.addChild puts the box into its cursor; cleared in onRemoved. While it is null,
    * hover and selection changes touch only the tab.
    */
   private DocumentView owner;
   private final BoxFocus focus;
   private final FocusManager children;
   /**
    * Script sources run through Game.run when the tab turns selected or deselected; a null source
    * runs nothing.
    */
   private String onEnter;
   private String onLeave;

   public Box() {
      this(18);
   }

   private Box(int type) {
      super(18);
      this.focus = new BoxFocus(this);
      this.children = new FocusManager(this, false);
   }

   public final boolean setAttribute(int id, String value) {
      boolean active;
      String handler;
      switch(id) {
      case 11:
         active = TileMapView.parseBoolean(value);
         // Only a real change reaches setActive, so setting the current value again runs no script
         // and leaves the owner alone.
         if(active != this.focus.isSelected()) {
            this.setActive(active, true);
         }

         return true;
      case 25:
         this.setTitle(value);
         return true;
      case 26:
         this.setUrl(value);
         return true;
      case 28:
         this.setHovered(TileMapView.parseBoolean(value));
         return true;
      case 53:
         handler = value;
         this.onEnter = handler;
         return true;
      case 54:
         handler = value;
         this.onLeave = handler;
         return true;
      default:
         return super.setAttribute(id, value);
      }
   }

   public final Component childAt(int index) {
      if(19 == index) {
         return this.focus;
      } else {
         return super.childAt(index);
      }
   }

   public final FocusManager getManager() {
      return this.children;
   }

   public final LayoutData getLayoutData() {
      return CellConstraints.DEFAULT;
   }

   /**
    * The "layout" property defaults to GridLayout.DEFAULT; other keys go to the superclass.
    */
   protected final Object getDefaultProperty(String key) {
      return "layout".equals(key)?layoutType:super.getDefaultProperty(key);
   }

   public final BoxFocus getFocus() {
      return this.focus;
   }

   public final String getUrl() {
      return this.url;
   }

   private void setTitle(String value) {
      if(this.focus != null) {
         this.focus.setTitleText(value);
      }

      this.title = value;
   }

   private void setUrl(String value) {
      if(this.focus != null) {
         this.focus.setSubtitle(value);
      }

      this.url = value;
   }

   public final boolean isEnabled() {
      return this.focus.isVisible2();
   }

   /**
    * Shows or hides the tab and keeps the owner's focus valid. A box turning hovered takes focus
    * only if the view has none. A focused box turning unhovered hands focus to the next visible
    * tab, or clears it when focusFirst found none and this box is still focused.
    */
   private void setHovered(boolean hovered) {
      this.focus.setVisible2(hovered);
      if(this.owner != null) {
         if(hovered) {
            if(this.owner.getFocusedBox() == null) {
               this.owner.setFocusedBox(this);
            }
         } else if(this.owner.getFocusedBox() == this) {
            this.owner.focusFirst();
            if(this.owner.getFocusedBox() == this) {
               this.owner.setFocusedBox((Box)null);
            }
         }
      }

   }

   public final boolean hasFocus2() {
      return this.focus.isSelected();
   }

   /**
    * With notifyOwner, the owner's setFocusedBox or moveFocus normally makes the selection change
    * itself through setActive(..., false), so the check below then finds nothing to change and
    * each script runs once. Example: setActive(true, true) on a box in the view's cursor selects
    * it and runs onEnter inside setFocusedBox, and the outer check then sees it already selected.
    */
   protected final void setActive(boolean active, boolean notifyOwner) {
      if(notifyOwner && this.owner != null) {
         if(active) {
            this.owner.setFocusedBox(this);
         } else {
            this.owner.moveFocus(true, true);
         }
      }

      if(active != this.focus.isSelected()) {
         this.focus.setSelected(active);
         if(active && this.onEnter != null) {

            Game.run(Game.createEvent(this.onEnter, this));
         } else if(!active && this.onLeave != null) {
            Game.run(Game.createEvent(this.onLeave, this));
         }
      }

   }

   public final void layout() {
      super.layout();
      Component current;
      // Picks the focused child again when none is focused or the focused one is no longer shown.
      if((current = this.children.getFocused()) == null || current != null && !current.isShown()) {
         this.children.refreshFocus();
      }
   }

   protected final void onParentChanged(Component newParent) {
      if(newParent.parent instanceof DocumentView) {
         this.owner = (DocumentView)newParent.parent;
      }

   }

   protected final void onRemoved() {
      if(this.focus != null) {
         this.focus.removeFromParent();
      }

      this.owner = null;
   }

    public final Component copy(DataProvider provider) {
        Box copy;
        (copy = new Box()).visible = this.visible;
        Box origin = this;
        copy.setTitle(this.title);
        Box source = this;
        copy.setUrl(this.url);
        Box base = this;
        // The copy has no owner yet, so this only sets the copied tab's visibility.
        copy.setHovered(this.focus.isVisible2());
        String enterHandler = this.onEnter;
        origin = copy;
        copy.onEnter = enterHandler;
        String leaveHandler = this.onLeave;
        source = copy;
        copy.onLeave = leaveHandler;

        copy.setText(this.getText());
        if(this.getStyleRules() != null) {
            copy.setStyleRules(this.getStyleRules().copy());
        }

        copy.setStyleClasses(this.getStyleClasses());
        if(this.getHandler() != null) {
            copy.setHandler(provider);
            if(this.hasActions()) {
                // Template rules form a chain reached from getFirst through next. Each one is
                // rebuilt bound to the copy, with the same index, argument names and expression.
                TemplateRule rule = (TemplateRule)this.templateRules.getFirst();
                copy.templateRules = new RecordList();
                int count = this.templateRules.size();

                for(int i = 0; i < count; ++i) {
                    RecordList list = copy.templateRules;
                    copy.getClass();
                    list.add(new TemplateRule(copy, rule.index, rule.argNames, rule.expression));
                    rule = rule.next;
                }
            }

            provider.addListener(copy);
        }

        // copia i figli
        Component child = this.getFirstChild();

        while(child != null) {
            copy.addChild(child.copy(provider));
            child = child.nextSibling;
        }

        // copia il focus
        this.focus.copyTo(copy.focus, provider);
        return copy;
    }

   static DocumentView ownerOf(Box box) {
      return box.owner;
   }

   static {
      layoutType = GridLayout.DEFAULT;
   }
}
