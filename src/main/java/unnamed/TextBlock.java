/*
 * Lays out a text string as child TextNode lines sized to the available width. The lines are
 * rebuilt inside computeSize. Plain text becomes a single TextNode when multiline is off and is
 * cut into lines by wrapText otherwise. Markup text is wrapped in a <t> element and fed through
 * MarkupParser with an HtmlTagHandler. The remaining field carries the free width of the current
 * line across wrapText calls, and the static accessors expose it, lastWidth and wrapText to other
 * classes in the package.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class TextBlock extends StyledComponent {
   private static final Layout layout;
   private boolean markup;
   private boolean multiline;
   /**
    * Set by each change to the text, the markup flag or the multiline flag, so the next
    * computeSize rebuilds the lines.
    */
   private boolean dirty;
   private Spacing padding;
   /**
    * Content width (width minus left and right insets) at the last rebuild, and 0 before the
    * first.
    */
   private int lastWidth;
   /**
    * Width still free on the line being filled.
    */
   private int remaining;

   public TextBlock() {
      this(15);
   }

   public TextBlock(int type) {
      super(type);
      this.markup = false;
      this.multiline = true;
   }

   public boolean setAttribute(int id, String value) {
      if(18 == id) {
         this.setMarkupEnabled(TileMapView.parseBoolean(value));
         this.dirty = true;
         return true;
      } else {
         return super.setAttribute(id, value);
      }
   }

   public StyledComponent setName(String value) {
      super.setName(value);
      this.dirty = true;
      return this;
   }

   /** On (the default) the text wraps onto as many lines as it needs; off, it stays on one line. */
   public final void setMultiline(boolean multiline) {
      this.multiline = multiline;
      this.dirty = true;
   }

   public final void setMarkupEnabled(boolean enabled) {
      this.markup = enabled;
      this.dirty = true;
   }

   public final Layout getLayout() {
      return layout;
   }

   public final LayoutNode computeSize(int width) {
      // Rebuilds when dirty, never built, or given less width than before; a wider width keeps the
      // old lines. Example: built at width 100 with insets of 5 and 5, lastWidth is 90, so width
      // 95 keeps the lines and width 80 rebuilds. A width of 0 or less never rebuilds.
      if((this.dirty || this.lastWidth == 0 || this.lastWidth > width) && width > 0) {
         this.lastWidth = width - this.getInsets().left - this.getInsets().right;
         this.remaining = width - this.getInsets().left - this.getInsets().right;
         this.dirty = false;
         // Old lines go first, so null or empty text leaves no children.
         this.removeAllChildren();
         if(this.name != null && this.name.length() != 0) {
            if(!this.markup) {
               String text = this.name;
               if(this.multiline) {
                  this.wrapText(text, 0, (String)null, (String)null);
               } else {
                  this.addChild(new TextNode().setName(text));
               }
            } else {
               String text = this.name;
               String markupText = "<t>" + text + "</t>";

               try {
                  MarkupParser.parse(new ByteArrayInputStream(markupText.getBytes("UTF-8")), "UTF-8", new HtmlTagHandler(this));
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      return super.computeSize(width);
   }

   public final Spacing getGap() {
      if(this.padding == null) {
         this.padding = new Spacing(0, 0);
      }

      return this.padding;
   }

   protected void paintChildren(Graphics g) {
      int clipTop = g.getClipY();
      int clipBottom = clipTop + g.getClipHeight();

      for(Component child = this.getFirstChild(); child != null; child = child.nextSibling) {
         // Only children overlapping the clip's vertical span are drawn. Example: clip y 50 and
         // height 100 give a bottom of 150, so a child at y 140 with height 20 is drawn and one at
         // y 150 is not.
         if(child.getY() + child.getHeight2() >= clipTop && child.getY() < clipBottom) {
            child.render(g);
         }
      }

   }

   public final void refresh(boolean deep) {
      this.padding = null;
      super.refresh(deep);
   }

   protected final void propagateAttach(Component target, boolean attached) {
   }

   private void wrapText(String text, int fontStyle, String style, String styleClass) {
      char[] chars;
      int length = (chars = text.toCharArray()).length;

      // Lines are cut at any character, not at spaces. The first piece may continue the current
      // line within remaining; a new line begins only when halving brings length to 0, which
      // resets remaining to lastWidth.
      while(true) {
         int width = this.getFont().charsWidth(chars, 0, length);
         if(length == 0) {
            this.remaining = this.lastWidth;
         }

         // Example: lastWidth and remaining are 100 and the text is 30 characters of 5 px. The
         // full 150 does not fit, so the length is halved to 15 (75 px), which fits, and 5 more
         // characters fill the line to 0, giving a 20-character line. For the last 10 characters,
         // lengths 5, 2 and 1 fail, 0 resets remaining to 100, and all 10 then fit, leaving 50.
         if(this.remaining >= width) {
            this.remaining -= width;
            int charWidth;
            if(length < chars.length) {
               do {
                  charWidth = this.getFont().charsWidth(chars, length, 1);
                  // The length > 0 test lets a fresh line take one character even when it is wider
                  // than remaining, so each pass makes progress.
                  if(this.remaining < charWidth && length > 0) {
                     break;
                  }

                  this.remaining -= charWidth;
                  ++length;
               } while(length < chars.length);
            }

            TextNode line;
            (line = new TextNode()).setName(new String(chars, 0, length));
            if(fontStyle != 0) {
               line.setFontStyle(fontStyle);
            }

            if(style != null) {
               line.setStyle(style);
            }

            if(styleClass != null) {
               line.setStyleClass(styleClass);
            }

            this.addChild(line);
            char[] rest;
            if((rest = new char[chars.length - length]).length > 0) {
               System.arraycopy(chars, length, rest, 0, rest.length);
               chars = rest;
               length = rest.length;
               continue;
            }

            return;
         }

         // il pezzo non entra nella riga: dimezza e riprova
         length >>= 1;
      }
   }

   public final Component copy(DataProvider provider) {
      TextBlock copy;
      (copy = new TextBlock()).visible = this.visible;
      copy.setText(this.getText());
      copy.setFocusable(this.isFocusable());
      copy.setVisible(this.getVisible());
      copy.resetCache(this.isInvalid());
      // The copy starts with lastWidth 0, so its first computeSize with a positive width discards
      // the copied children and rebuilds them from name.
      copy.name = this.name;
      copy.markup = this.markup;
      copy.multiline = this.multiline;
      if(this.getStyleRules() != null) {
         copy.setStyleRules(this.getStyleRules().copy());
      }

      copy.setStyleClasses(this.getStyleClasses());
      if(this.getHandler() != null) {
         copy.setHandler(provider);
         if(this.hasActions()) {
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

      for(Component child = this.getFirstChild(); child != null; child = child.nextSibling) {
         copy.addChild(child.copy(provider));
      }

      return copy;
   }

   static int setRemaining(TextBlock block, int value) {
      block.remaining = value;
      return value;
   }

   static int remainingOf(TextBlock block) {
      return block.remaining;
   }

   static int lastWidthOf(TextBlock block) {
      return block.lastWidth;
   }

   static void appendWrapped(TextBlock block, String text, int fontStyle, String style, String styleClass) {
      block.wrapText(text, fontStyle, style, styleClass);
   }

   static {
      layout = new FlowLayout(Alignment.LEFT_ALIGN);
   }
}
