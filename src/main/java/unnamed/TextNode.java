/*
 * A leaf that shows one piece of text. It is drawn either with an image font found under the
 * "paten" property or with the graphics font, optionally outlined in the colour found under
 * "border-sizscolor". computeSize measures the name to grow the inherited size. layout places the
 * label by its alignment and, when the label is wider than the inner width, creates a
 * ScrollStepHandler task on TaskScheduler.main that slides textX between two bounds. scrollDir is
 * shared through the static accessors, and the attach and detach hooks reset or restart that task.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextNode extends StyledComponent {
   protected int textX;
   private int textY;
   private int textWidth;
   /**
    * When true, layout starts the slide only while the node has focus; when false, it starts at
    * once.
    */
   private boolean wrap;
   /**
    * textX after alignment, restored when the node is attached again.
    */
   private int savedX;
   private int scrollDir;
   private Task marquee;
   private ImageFontText pattern;
   /**
    * Each loaded flag caches its lookup, including a null result, until resetCache clears it.
    */
   private boolean patternLoaded;
   private Color border;
   private boolean borderLoaded;

   public TextNode() {
      this(14);
      this.wrap = true;
      this.scrollDir = 1;
      this.patternLoaded = false;
   }

   private TextNode(int type) {
      super(14);
   }

   public final boolean setAttribute(int id, String value) {
      if(48 == id) {
         this.wrap = TileMapView.parseBoolean(value);
         return true;
      } else {
         return super.setAttribute(id, value);
      }
   }

   public final Layout getLayout() {
      return null;
   }

   public final LayoutNode computeSize(int width) {
      LayoutNode result = null;
      // A fresh size is computed only when the cache is stale for this width; otherwise the
      // scratch size is returned.
      if (isCacheStale(width)) {
         result = super.computeSize(width);
         String text = getName();
         Font font = this.getFont();
         ImageFontText pattern;
         LayoutNode size;
         LayoutNode minSize;
         if((pattern = this.getPattern()) != null) {
            size = result;
            minSize = this.getMinSize();
            pattern.setAttribute(15, text);
            // Both branches grow the inherited size by how far the text exceeds the minimum size,
            // and never shrink it. Example: with a minimum width of 10, text measuring 40 adds 30,
            // and text measuring 6 adds 0.
            size.width += Math.max(minSize.width, pattern.measureText(text)) - minSize.width;
            size.height += Math.max(minSize.height, pattern.cellHeight) - minSize.height;
         } else if(font != null) {
            size = result;
            Color borderColor = this.getBorder2();
            int extraWidth = 0;
            int extraHeight = 0;
            if(borderColor != null) {
               extraHeight = 2;
               extraWidth = 2;
            }

            minSize = this.getMinSize();
            // An outline adds 2 px each way for its one-pixel offsets; null text is measured as
            // one space.
            size.width += Math.max(minSize.width, text != null?extraWidth + font.stringWidth(text):font.charWidth(' ')) - minSize.width;
            size.height += Math.max(minSize.height, font.getHeight() + extraHeight) - minSize.height;
         }
      } else {
         result = getScratchSize();
      }

      return result;
   }

   public final Component addChild(Component child) {
      // Accepts no children: nothing is added and null is returned.
      return null;
   }

   public final void layout() {
      Insets insets;
      // textWidth holds the inner height, which is what verticalOffset receives below.
      this.textWidth = this.getHeight2() - (insets = this.getInsets()).top - insets.bottom;
      this.textX = insets.left;
      this.textY = insets.top;
      String label;
      if((label = this.getLabel()) != null) {
         Font font = this.getFont();
         Alignment align;
         int labelWidth = font.stringWidth(label);
         int labelHeight = font.getHeight();
         ImageFontText pattern;
         if((pattern = this.getPattern()) != null) {
            pattern.setAttribute(15, label);
            labelWidth = pattern.measureText(label);
            labelHeight = pattern.cellHeight;
         }

         int available = this.getWidth2() - insets.left - insets.right;
         if((align = this.getAlign()) != null) {
            this.textX += align.horizontalOffset(available, labelWidth);
            this.textY += align.verticalOffset(this.textWidth, labelHeight);
         }

         this.savedX = this.textX;
         if(this.marquee != null) {
            // The previous slide task is cancelled and dropped on every layout, before the new
            // label width is judged.
            TaskScheduler.main.cancel(this.marquee);
            this.marquee = null;
         }

         // testo più largo dello spazio: scorrimento tra start ed end
         if(labelWidth > available) {
            // Example: available 80, label 120, insets.left 2 and textX 2 give an overflow of 40,
            // start = min(2, -38) = -38 and end = 2, so the label slides across its hidden 40 px.
            labelWidth -= available;
            int start = Math.min(this.textX, -labelWidth + insets.left);
            int end = start + labelWidth;
            this.scrollDir = 1;
            this.marquee = new ScrollStepHandler(this, start, end);
            // With wrap set and no focus, the task is created but not scheduled here.
            if(!this.wrap || this.hasFocus()) {
               TaskScheduler.main.schedule(this.marquee, 0);
            }
         }
      }

      this.markLayoutValid();
   }

   private ImageFontText getPattern() {
      if(!this.patternLoaded) {
         this.patternLoaded = true;
         this.pattern = (ImageFontText)this.lookupProperty("paten", true);
      }

      return this.pattern;
   }

   private Color getBorder2() {
      if(!this.borderLoaded) {
         this.borderLoaded = true;
         this.border = (Color)this.lookupProperty("border-sizscolor", true);
      }

      return this.border;
   }

   public final void resetCache(boolean deep) {
      this.borderLoaded = false;
      this.patternLoaded = false;
      super.resetCache(deep);
   }

   protected final void paintChildren(Graphics g) {
      String label;
      if((label = this.getLabel()) != null) {
         ImageFontText pattern;
         if((pattern = this.getPattern()) != null) {
            pattern.setAttribute(15, label);
            pattern.drawText(g, label, this.textX, this.textY);
         } else {
            g.setFont(this.getFont());
            Color color = this.getColor();
            Color borderColor = this.getBorder2();
            int offsetX = 0;
            int offsetY = 0;
            // The outline is the label drawn in the border colour one pixel above, right, below
            // and left of the shifted position. The fill is then drawn over it at that position in
            // the text colour, or in black when none is set.
            if(borderColor != null) {
               offsetX = 1;
               offsetY = 1;
               g.setColor(borderColor.getValue());
               g.drawString(label, this.textX + 1, this.textY, 0);
               g.drawString(label, this.textX + 2, this.textY + 1, 0);
               g.drawString(label, this.textX + 1, this.textY + 2, 0);
               g.drawString(label, this.textX, this.textY + 1, 0);
            }

            if(color != null) {
               g.setColor(color.getValue());
            } else {
               g.setColor(0);
            }

            g.drawString(label, this.textX + offsetX, this.textY + offsetY, 0);
         }
      }

   }

   protected final void onDetachedFrom(Component target) {
      // Detaching cancels the slide task and schedules it again at once.
      if(this.marquee != null) {
         TaskScheduler.main.cancel(this.marquee);
         TaskScheduler.main.schedule(this.marquee, 0);
      }

   }

   protected final void onAttachedTo(Component target) {
      // Attaching stops the slide and puts the label back at its aligned position with the
      // direction reset to 1.
      if(this.marquee != null) {
         TaskScheduler.main.cancel(this.marquee);
         this.textX = this.savedX;
         this.scrollDir = 1;
      }

   }

    public final Component copy(DataProvider provider) {
        TextNode copy;
        (copy = new TextNode()).name = this.name;

        copy.visible = this.visible;
        copy.setText(this.getText());
        copy.setVisible(this.getVisible());
        copy.resetCache(this.isInvalid());
        if (this.getStyleRules() != null) {
            copy.setStyleRules(this.getStyleRules().copy());
        }

        copy.setStyleClasses(this.getStyleClasses());
        if (this.getHandler() != null) {
            copy.setHandler(provider);
            if (this.hasActions()) {
                TemplateRule rule = (TemplateRule) this.templateRules.getFirst();
                copy.templateRules = new RecordList();
                int count = this.templateRules.size();

                for (int i = 0; i < count; ++i) {
                    RecordList list = copy.templateRules;
                    copy.getClass();
                    list.add(new TemplateRule(copy, rule.index, rule.argNames, rule.expression));
                    rule = rule.next;
                }
            }

            provider.addListener(copy);
        }

        Component child = this.getFirstChild();
        TextNode target = copy;

        while (child != null) {
            child.copy(provider);
            target = copy;
            child = child.nextSibling;
        }

        return copy;
    }

    public final String toString() {
        return new StringBuffer().append("TEXT:").append(this.name).toString();
    }

    static int reverseScrollDir(TextNode node) {
        // Negates the direction and returns the new value.
        return node.scrollDir = -node.scrollDir;
    }

    /**
     * Returns the name, not the label used for drawing.
     */
    public final String getValue() {
        return name;
    }

    static int scrollDirOf(TextNode node) {
        return node.scrollDir;
    }
}
