/*
 * Builds a retained UI tree in which each component links to its parent and siblings, takes its
 * look from style rules matched against its type, text and classes, sizes and places its children
 * through a layout, and paints and hit-tests its subtree. Style values come from lookupProperty.
 * Most of them are memoised per component under one bit of cacheFlags, which refresh and
 * resetCache clear. invalidateFrom marks the component and its ancestors for a new layout. Tree
 * edits go through insertChild, removeFromParent and the move methods, which keep firstChild,
 * lastChild and both sibling links consistent before invalidating. Binary data blocks drive focus
 * registration and scripted events, and the nested TemplateRule binds attribute values to fields
 * of a DataProvider.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many methods here are hooks that answer null, false or nothing in this class, such as childAt,
 * handleAction, setAttributeObject, isFocusable and the on... events, so most behaviour beyond
 * tree, style and paint handling depends on the runtime class.
 */
public class Component {
    /**
     * Fallbacks that getDefaultProperty returns when no matched rule sets a property. Every
     * component shares these objects, so a caller must not modify a returned Insets, size or
     * spacing.
     */
    private static final Layout defaultLayout = new BoxLayout();
    protected static final Insets defaultMargin = new Insets();
    protected static final Insets defaultBorder = new Insets();
    protected static final Insets defaultPadding = new Insets();
    private static LayoutNode defaultMinSize = new LayoutNode();
    protected static final Spacing defaultGap = new Spacing();
    private static Dimension defaultSpan = new Dimension(1, 1);
    private static Size defaultWeight = new Size(0, 0);
    protected static final Alignment defaultAlign = Alignment.CENTER;
    private static LayoutNode defaultMaxSize = new LayoutNode();
    private static LayoutNode defaultSize = new LayoutNode();
    /**
     * Single-entry defaults for bg-align and bg-repeat, so the modulo cycling in paintBackground
     * always divides by a length of at least one.
     */
    private static Alignment[] defaultAligns = { Alignment.CENTER };
    private static Repeat[] defaultRepeats = { new Repeat() };

    /**
     * Index into MarkupStreamReader.widgetTypeNames. Selector matching, setStyle and toString all
     * read the name at this index.
     */
    private int type = -1;
    /**
     * Also used as the member part of a style selector and as the key that findByText looks for.
     */
    private String text;
    private String[] styleClasses; // class1 class2 ...
    /**
     * These links are public, but tree edits should go through insertChild, removeFromParent and
     * the move methods so that both ends of every sibling link stay in step.
     */
    public Component parent;
    /**
     * getManager climbs through host when there is no parent.
     */
    public Component host;
    public Component prevSibling;
    public Component nextSibling;
    /**
     * Relative to the parent's top-left corner: render translates by the parent's position before
     * it paints the children.
     */
    public int posX;
    public int posY;
    /**
     * Full outer size, including margin, border and padding.
     */
    public int width;
    public int height;
    private Component firstChild;
    private Component lastChild;
    /**
     * Centre of the box inside the margin, relative to posX/posY. setBounds sets it and
     * findNeighbor measures distances from it.
     */
    private int centerX;
    private int centerY;
    private ParameterList styleRules;
    public boolean visible = true;
    public boolean paintable = true;
    /**
     * Set by attribute 67. When false, render skips this component whenever Game.getOverlay() is
     * non-null.
     */
    private boolean clipped = true;
    /**
     * Blocks loaded by setBinaryData for modes 10, 12 and 11. If any of them is non-null, visit
     * registers the component with its focus manager.
     */
    private byte[] normalData = null;
    private byte[] hoverData = null;
    private byte[] activeData = null;
    /**
     * True while this subtree is waiting for visit. markNeedsUpdate sets it up the ancestor chain
     * and visit clears it.
     */
    private boolean needsUpdate = true;
    protected RecordList templateRules = null;
    private DataProvider handler = null;
    /**
     * Layout dirty flag. invalidateFrom sets it, and layout and markLayoutValid clear it. While it
     * is set, setBounds lays out again even if the bounds are unchanged.
     */
    private boolean invalid = true;
    /**
     * Key of the last computeSize result held in scratchSize. invalidateFrom resets it to -1 so
     * that the next request for a real key is computed again.
     */
    private int cachedKey = -1;
    /**
     * Rules returned by Game.findRules. lookupProperty fetches them lazily and refresh drops them.
     */
    private Vector matchedRules = null;
    /**
     * Reused result node of computeSize, created on first use.
     */
    private LayoutNode scratchSize = null;

    // enable/disable property cache globally
    public static boolean cacheEnabled = true;
    /**
     * One bit per memoised property: 0x1 layout, 0x2 layout-data, 0x4 margin, 0x8 border, 0x10
     * padding, 0x20 combined insets, 0x40 min-size, 0x80 color, 0x100 border-color, 0x200
     * border-stroke, 0x400 border-image, 0x800 border-align, 0x1000 bg-color, 0x2000 bg-image,
     * 0x4000 bg-repeat, 0x8000 bg-align, 0x10000 grayed-color, 0x20000 gap, 0x40000 span, 0x80000
     * weight, 0x100000 align, 0x200000 flash, 0x800000 size. A cleared bit makes the getter look
     * the value up again.
     */
    private long cacheFlags;
    private Layout layoutCache;
    private LayoutData layoutDataCache;
    private Insets marginCache;
    private Insets borderCache;
    private Insets paddingCache;
    private Insets totalInsetsCache;
    private LayoutNode minSizeCache;
    private LayoutNode sizeCache;
    private Color colorCache;
    private Color[] borderColorsCache;
    private int borderStrokeCache;
    private Image[] borderImageCache;
    private Alignment[] borderAlignCache;
    private Color bgColor;
    private Image[] bgImage;
    private Repeat[] bgRepeatCache;
    private Alignment[] bgAlignCache;
    private Color grayedColorCache;
    private Spacing gapCache;
    private Dimension spanCache;
    private Size weightCache;
    private Alignment alignCache;
    private int flashCache;
    /**
     * When set, render paints this component only while the owner is shown and paintable, and only
     * if the owner is clipped or there is no overlay.
     */
    private Component modalOwner;
    // the component this one points at (setTarget)
    private Component target;

    /**
     * Static, so every component shares it. It counts the hops of the current dispatchByte climb
     * and is reset to 0 when that climb returns.
     */
    private static int depth = 0;

    public Component() {
        this(0);
    }

    public Component(int type) {
        this.type = type;
    }

    /**
     * This class has no indexed children and returns null even when firstChild is set.
     */
    public Component childAt(int index) {
        return null;
    }

    /**
     * Applies a markup attribute by numeric id and returns true if the id is handled here. Unknown
     * ids return false, which leaves them to other handlers.
     */
    public boolean setAttribute(int id, String value) {
        switch (id) {
            case 0:
                this.setText(value);
                return true;
            case 1:
                // The value names a component for Game to load, and the result is appended as the
                // last child.
                this.addChild(Game.getInstance().loadComponent(value));
                return true;
            case 3:
                setStyle(value);
                return true;
            case 27:
                // A missing or empty value counts as visible.
                if (value != null && !"".equals(value)) {
                    setVisible(TileMapView.parseBoolean(value));
                } else {
                    setVisible(true);
                }
                return true;
            // Ids 29 and 30 both fill the mode-10 block.
            case 29:
            case 30:
                setBinaryData(value, (byte) 10);
                return true;
            case 31:
                setBinaryData(value, (byte) 12);
                return true;
            case 32:
                setBinaryData(value, (byte) 11);
                return true;
            case 67:
                clipped = TileMapView.parseBoolean(value);
                return true;
            default:
                return false;
        }
    }

    public boolean setAttributeBytes(int id, byte[] value) {
        return false;
    }

    public boolean setAttributeObject(int id, Object value) {
        return false;
    }

    public boolean handleAction(int type) {
        return false;
    }

    /**
     * Only ids 0, 39 and 47 are answered here. Id 47 asks the focus manager for its focused
     * component and yields null when there is no manager.
     */
    public Object getAttribute(int id) {
        switch (id) {
            case 0:
                return text;
            case 39:
                return handler;
            case 47:
                FocusManager fm = getManager();
                if (fm != null)
                    return fm.getFocused();
                break;
        }
        return null;
    }

    public final int getType() {
        return type;
    }

    /**
     * Second type index that selector matching also accepts. Here it returns the same value as
     * getType.
     */
    public int getKind() {
        return type;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Points this component (the tutorial guide's hand or tip) at target; the component it pointed
     * at before stops flashing.
     */
    public void setTarget(Component target) {
        // Adding the style declaration flash:0 to the old target refreshes its caches, so its
        // getFlash then reads 0 and render stops hiding it. Setting the same target again leaves
        // that target alone.
        if (this.target != null && this.target != target) this.target.setAttribute("flash", "0");
        this.target = target;
    }

    /**
     * Returns the live array, not a copy.
     */
    public final String[] getStyleClasses() {
        return styleClasses;
    }

    public final void setStyleClasses(String[] styleClasses) {
        this.styleClasses = styleClasses;
        refresh(true);
    }

    public final void setStyleClass(String style) {
        // A one-element array is overwritten in place. Any other shape, including null, is
        // replaced by a new one-element array. The full refresh drops the matched rules in this
        // subtree, because class selectors may now match differently.
        if (styleClasses != null && styleClasses.length == 1) {
            styleClasses[0] = style;
        } else {
            styleClasses = new String[] { style };
        }
        refresh(true);
    }

    public String[] getStyleNames() {
        return null;
    }

    public boolean hasStyle(String name) {
        return false;
    }

    public final Component getFirstChild() {
        return firstChild;
    }

    public final Component getLastChild() {
        return lastChild;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    /**
     * Sums posX up the parent chain. For example, posX 5 under a parent at 10 whose parent is a
     * root at 0 gives 15.
     */
    public int getAbsoluteX() {
        return (parent != null ? parent.getAbsoluteX() : 0) + posX;
    }

    public int getAbsoluteY() {
        return (parent != null ? parent.getAbsoluteY() : 0) + posY;
    }

    public int getWidth2() {
        return width;
    }

    public int getHeight2() {
        return height;
    }

    /**
     * Width minus the combined left and right insets. For example, width 100 with margin 3, border
     * 2 and padding 5 on each side gives 80.
     */
    public final int getInnerWidth() {
        Insets insets = getInsets();
        return width - insets.left - insets.right;
    }

    public final int getInnerHeight() {
        Insets insets = getInsets();
        return height - insets.top - insets.bottom;
    }

    public void setBounds(int x, int y, int w, int h) {
        // Does nothing when the bounds are unchanged and the layout is valid. Otherwise it stores
        // the bounds, recomputes the centre and lays out again.
        if (invalid || posX != x || posY != y || width != w || height != h) {
            posX = x;
            posY = y;
            width = w;
            height = h;
            Insets margin = getMargin();
            // Centre of the box inside the margin. For example, width 100 with margins 10 and 20
            // gives (100-30)/2+10 = 45.
            centerX = (w - margin.left - margin.right) / 2 + margin.left;
            centerY = (h - margin.top - margin.bottom) / 2 + margin.top;
            layout();
        }
    }

    public final ParameterList getStyleRules() {
        return styleRules;
    }

    public final void setStyleRules(ParameterList styleRules) {
        this.styleRules = styleRules;
        refresh(true);
    }

    public final void setStyle(String style) {
        // Parses the style text as rules for this component's type name. Only the first resulting
        // rule list is kept, and an empty result leaves the current rules in place.
        ParameterList[] pl = StyleParser.parse(MarkupStreamReader.widgetTypeNames[type], style);
        if (pl.length > 0)
            setStyleRules(pl[0]);
    }

    public final void addStyleDeclaration(String name, String value) {
        // If rules already exist, the parameter is put into them and refresh(false) resets only
        // the caches. Otherwise the declaration is parsed as "name:value" into a new rule list.
        if (styleRules != null) {
            styleRules.putParam(new Parameter(name, value));
            refresh(false);
            return;
        }
        setStyle(name + ":" + value);
    }

    /**
     * False as soon as this component or any ancestor is invisible. At a root without a parent
     * this version answers false, so a true result can only come from an ancestor whose class
     * overrides isShown.
     */
    public boolean isShown() {
        if (visible) {
            if (parent != null) {
                return parent.isShown();
            } else {
                return false;
            }
        } else {
            return visible;
        }
    }

    public final boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidateFrom(this);
    }

    /**
     * Delegates to the root, where this version answers false.
     */
    public boolean isEnabledInTree() {
        if (parent != null)
            return parent.isEnabledInTree();
        return false;
    }

    public final boolean hasActions() {
        return templateRules != null && !templateRules.isEmpty();
    }

    public final void addAction(int index, String[] argNames, String expr) {
        // Any existing rule for the same attribute index is removed first, so each index has at
        // most one binding. The new rule goes to the end of the list.
        if (templateRules == null) {
            templateRules = new RecordList();
        } else if (hasActions()) {
            for (TemplateRule i = (TemplateRule) templateRules.getFirst(); i != null; i = i.next) {
                if (i.index == index) {
                    templateRules.remove(i);
                    break;
                }
            }
        }
        templateRules.add(new TemplateRule(this, index, argNames, expr));
    }

    /**
     * Climbs to the root, where isEnabledInTree decides.
     */
    public boolean isActive() {
        if (parent != null)
            return parent.isActive();
        return isEnabledInTree();
    }

    /**
     * Walks the subtree that needsUpdate marks, or all of it when force is true. Any component
     * holding at least one binary block is registered with fm, but only if its own manager is fm
     * or it has none. The flag is cleared only after the children have been visited.
     */
    public void visit(FocusManager fm, boolean force) {
        if (force || needsUpdate) {
            boolean isTouch = normalData != null || hoverData != null || activeData != null;
            if (isTouch && (getManager() == fm || getManager() == null))
                fm.register(this);

            for (Component i = firstChild; i != null; i = i.nextSibling)
                i.visit(fm, force);

            needsUpdate = false;
        }
    }

    public final boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * Sets the flag on this component and climbs. It stops at the root or at the first ancestor
     * whose flag is already set.
     */
    private void markNeedsUpdate() {
        Component item = this;
        do {
            item.needsUpdate = true;
            if (item.parent == null || item.parent.needsUpdate)
                return;
            item = item.parent;
        } while (true);
    }

    private void setBinaryData(String id, byte mode) {
        // The id is resolved through Game.loadData. A mode other than 10, 11 or 12 stores nothing,
        // but the subtree is still marked for the next visit.
        byte[] d = Game.getInstance().loadData(id);
        switch (mode) {
            case 10:
                normalData = d;
                break;
            case 11:
                activeData = d;
                break;
            case 12:
                hoverData = d;
                break;
        }
        markNeedsUpdate();
    }

    public final boolean hasBinaryData(byte mode) {
        switch (mode) {
            case 10:
                return normalData != null;
            case 11:
                return activeData != null;
            case 12:
                return hoverData != null;
        }
        return false;
    }

    /**
     * Reads the 32-bit header at offset 0 of the chosen block and returns true only if every bit
     * of mask is set. For example, header 0b0110 with mask 0b0100 is true, and with mask 0b1001 it
     * is false.
     */
    public final boolean hasBinaryFlags(int mask, byte mode) {
        switch (mode) {
            case 10:
                return (Bytes.readInt(normalData, 0) & mask) == mask;
            case 11:
                return (Bytes.readInt(activeData, 0) & mask) == mask;
            case 12:
                return (Bytes.readInt(hoverData, 0) & mask) == mask;
        }
        return false;
    }

    public final DataProvider getHandler() {
        return handler;
    }

    public final void setHandler(DataProvider h) {
        handler = h;
    }

    /**
     * True only when caching is on globally and every bit of mask is set in cacheFlags.
     */
    private boolean isCached(long mask) {
        return cacheEnabled && (cacheFlags & mask) == mask;
    }

    /**
     * The memoised getters all follow this pattern. With caching off, they look the property up on
     * every call. Otherwise the first call stores the result (a rule value or the default) and
     * sets its bit, and later calls return the stored value until resetCache clears the bits.
     */
    public Layout getLayout() {
        if (!cacheEnabled)
            return (Layout)lookupProperty("layout", false);

        if (!isCached(0x1))
        {
            layoutCache = (Layout)lookupProperty("layout", false);
            cacheFlags |= 0x1;
        }

        return layoutCache;
    }

    public LayoutData getLayoutData() {
        if (!cacheEnabled)
            return (LayoutData)lookupProperty("layout-data", false);

        if (!isCached(0x2))
        {
            layoutDataCache = (LayoutData)lookupProperty("layout-data", false);
            cacheFlags |= 0x2;
        }

        return layoutDataCache;
    }

    public Insets getMargin() {
        if (!cacheEnabled)
            return (Insets)lookupProperty("margin", false);

        if (!isCached(0x4))
        {
            marginCache = (Insets)lookupProperty("margin", false);
            cacheFlags |= 0x4;
        }

        return marginCache;
    }

    public Insets getBorder() {
        if (!cacheEnabled)
            return (Insets)lookupProperty("border", false);

        if (!isCached(0x8))
        {
            borderCache = (Insets)lookupProperty("border", false);
            cacheFlags |= 0x8;
        }

        return borderCache;
    }

    public Insets getPadding() {
        if (!cacheEnabled)
            return (Insets)lookupProperty("padding", false);

        if (!isCached(0x10))
        {
            paddingCache = (Insets)lookupProperty("padding", false);
            cacheFlags |= 0x10;
        }

        return paddingCache;
    }

    public final LayoutNode getMinSize() {
        if (!cacheEnabled)
            return (LayoutNode)lookupProperty("min-size", false);
        
        if (!isCached(0x40))
        {
            minSizeCache = (LayoutNode)lookupProperty("min-size", false);
            cacheFlags |= 0x40;
        }

        return minSizeCache;
    }

    public final LayoutNode getSize() {
        if (!cacheEnabled)
            return (LayoutNode)lookupProperty("size", false);
        
        if (!isCached(0x800000))
        {
            sizeCache = (LayoutNode)lookupProperty("size", false);
            cacheFlags |= 0x800000;
        }

        return sizeCache;
    }

    /**
     * Sum of margin, border and padding per side; for example, margin 2, border 1 and padding 4 on
     * the left give left 7. With caching on, every caller gets the same Insets object until the
     * cache is reset.
     */
    public final Insets getInsets() {
        if (!cacheEnabled)
        {
            Insets margin = getMargin();
            Insets border = getBorder();
            Insets padding = getPadding();
            Insets insets = new Insets();
            insets.top = margin.top + border.top + padding.top;
            insets.left = margin.left + border.left + padding.left;
            insets.bottom = margin.bottom + border.bottom + padding.bottom;
            insets.right = margin.right + border.right + padding.right;
            return insets;
        }

        if (!isCached(0x20))
        {
            Insets margin = getMargin();
            Insets border = getBorder();
            Insets padding = getPadding();
            totalInsetsCache = new Insets();
            totalInsetsCache.top = margin.top + border.top + padding.top;
            totalInsetsCache.left = margin.left + border.left + padding.left;
            totalInsetsCache.bottom = margin.bottom + border.bottom + padding.bottom;
            totalInsetsCache.right = margin.right + border.right + padding.right;
            cacheFlags |= 0x20;
        }

        return totalInsetsCache;
    }

    /**
     * Looked up with inherit set, so a component without its own color rule takes its nearest
     * ancestor's value, and black after that.
     */
    public final Color getColor() {
        if (!cacheEnabled)
            return (Color)lookupProperty("color", true);

        if (!isCached(0x80))
        {
            Object obj = lookupProperty("color",true);
            if (obj != null)
                colorCache = (Color)obj;
            else
                colorCache = null;
            cacheFlags |= 0x80;
        }
        
        return colorCache;
    }

    /**
     * Not inherited and without a default, so null means no background fill.
     */
    public Color getBgColor() {
        if (!cacheEnabled)
            return (Color)lookupProperty("bg-color", false);
        
        if (!isCached(0x1000))
        {
            Object obj = lookupProperty("bg-color", false);
            if (obj != null)
                bgColor = (Color)obj;
            else
                bgColor = null;
            cacheFlags |= 0x1000;
        }

        return bgColor;
    }

    public Image[] getBgImage() {
        if (!cacheEnabled)
            return (Image[])lookupProperty("bg-image", false);
        
        if (!isCached(0x2000))
        {
            Object obj = lookupProperty("bg-image", false);
            if (obj != null)
                bgImage = (Image[])obj;
            else
                bgImage = null;
            cacheFlags |= 0x2000;
        }
        
        return bgImage;
    }

    /**
     * Inherited like color, but it has no default and may be null.
     */
    public final Color getGrayedColor() {
        if (!cacheEnabled)
            return (Color)lookupProperty("grayed-color", true);
        
        if (!isCached(0x10000))
        {
            Object obj = lookupProperty("grayed-color", true);
            if (obj != null)
                grayedColorCache = (Color)obj;
            else
                grayedColorCache = null;
            cacheFlags |= 0x10000;
        }
        
        return grayedColorCache;
    }

    public Spacing getGap() {
        if (!cacheEnabled)
            return (Spacing)lookupProperty("gap", false);
        
        if (!isCached(0x20000))
        {
            gapCache = (Spacing)lookupProperty("gap", false);
            cacheFlags |= 0x20000;
        }
        
        return gapCache;
    }

    public final Dimension getSpan() {
        if (!cacheEnabled)
            return (Dimension)lookupProperty("span", false);
        
        if (!isCached(0x40000))
        {
            spanCache = (Dimension)lookupProperty("span", false);
            cacheFlags |= 0x40000;
        }
        
        return spanCache;
    }

    public final Size getWeight() {
        if (!cacheEnabled)
            return (Size)lookupProperty("weight", false);
        
        if (!isCached(0x80000))
        {
            weightCache = (Size)lookupProperty("weight", false);
            cacheFlags |= 0x80000;
        }
        
        return weightCache;
    }

    public Alignment getAlign() {
        if (!cacheEnabled)
            return (Alignment)lookupProperty("align", false);
        
        if (!isCached(0x100000))
        {
            alignCache = (Alignment)lookupProperty("align", false);
            cacheFlags |= 0x100000;
        }
        
        return alignCache;
    }

    /**
     * The flash property is a string parsed as a decimal int. A missing value gives 0, meaning no
     * flashing, and a non-numeric value makes Integer.parseInt throw. Because isCached also checks
     * cacheEnabled, the value is parsed on every call while caching is off.
     */
    private int getFlash() {
        if (!isCached(0x200000))
        {
            String s = (String)lookupProperty("flash", false);
            if (s != null)
                flashCache = Integer.parseInt(s);
            else
                flashCache = 0;
            cacheFlags |= 0x200000;
        }

        return flashCache;
    }

    public RootContainer getScreen() {
        if (parent != null)
            return parent.getScreen();
        return null;
    }

    /**
     * Depth-first in document order: this component is checked before its children, and the first
     * match is returned.
     */
    public Component findByText(String text) {
        if (this.text != null && this.text.equals(text))
            return this;
        for (Component i = firstChild; i != null; i = i.nextSibling) {
            Component r = i.findByText(text);
            if (r != null)
                return r;
        }
        return null;
    }

    /**
     * The tested box excludes the margin and is given in the parent's coordinates, which are the
     * coordinates tx and ty use here.
     */
    public Component hitTestSelf(int tx, int ty) {
        Insets margin = getMargin();
        return hitTest(tx, ty, posX + margin.left, posY + margin.top, width - margin.left - margin.right, height - margin.top - margin.bottom);
    }

    public final Component hitTest(int tx, int ty, int x, int y, int w, int h) {
        if (!visible || tx < x || ty < y || tx >= (x + w) || ty >= (y + h))
            return null;
        // Children are positioned relative to this component, so the point is shifted by posX/posY
        // before they are tested.
        Component htc = hitTestChildren(firstChild, tx - posX, ty - posY);
        if (htc != null)
            return htc;
        return this;
    }

    /**
     * Recurses to the next sibling before testing e. When siblings overlap, the last one, which
     * paintChildren draws on top, therefore wins. Recursion depth grows with the number of
     * siblings.
     */
    private Component hitTestChildren(Component e, int tx, int ty) {
        if (e == null)
            return null;
        Component x = hitTestChildren(e.nextSibling, tx, ty);
        if (x != null)
            return x;
        return e.hitTestSelf(tx, ty);
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isFocused() {
        return false;
    }

    /**
     * True when this component or any ancestor reports isFocused.
     */
    public boolean hasFocus() {
        if (!isFocused() && parent != null)
            return parent.hasFocus();
        return isFocused();
    }

    /**
     * Climbs parent links and switches to host where there is no parent. Returns null when neither
     * route reaches a class that supplies a manager.
     */
    public FocusManager getManager() {
        if (parent != null)
            return parent.getManager();
        if (host != null)
            return host.getManager();
        return null;
    }

    /**
     * Returns the shared scratch node, so the next computation for another key overwrites this
     * result. Read or copy it before then. Without a layout, the size is the minimum size plus the
     * combined insets; for example, min width 40 with insets 5 and 5 gives 50.
     */
    public LayoutNode computeSize(int key) {
        LayoutNode scratch = getScratchSize();

        if (isCacheStale(key))
        {
            Layout layout = getLayout();
            if (layout == null)
            {
                Insets insets = getInsets();
                LayoutNode minSize = getMinSize();

                scratch.width = insets.left + minSize.width + insets.right;
                scratch.height = insets.top + minSize.height + insets.bottom;
            }
            else
            {
                layout.computeSize(this, key, scratch);
            }

            cachedKey = key;
        }

        return scratch;
    }

    protected final boolean isCacheStale(int key)
    {
        if (cachedKey != key)
            return true;

        return false;
    }

    /**
     * Allocated once per component. next is cleared on every call, so a node that an earlier pass
     * chained is handed out unlinked.
     */
    protected final LayoutNode getScratchSize()
    {
        if (scratchSize == null)
            scratchSize = new LayoutNode(this);

        scratchSize.next = null;
        return scratchSize;
    }

    public Component addChild(Component e) {
        return insertChild(e, lastChild, true);
    }

    /**
     * Inserts e after or before anchor a, and a null anchor appends. If a is not a child of this
     * component, the call does nothing. Returns this for chaining.
     */
    public Component insertChild(Component e, Component a, boolean after) {
        if (a != null && a.parent != this)
            return this;
        // Detaching from the old parent happens before linking into this list, so removeFromParent
        // never touches the new links.
        if (e.parent != null)
            e.removeFromParent();
        // In an empty list, e becomes both ends and the anchor is ignored.
        if (lastChild == null) {
            firstChild = e;
            lastChild = e;
        } else {
            if (a == null) {
                after = true;
                a = lastChild;
            }
            if (after) {
                Component next = a.nextSibling;
                a.nextSibling = e;
                e.prevSibling = a;
                e.nextSibling = next;
                if (next != null) {
                    next.prevSibling = e;
                } else {
                    lastChild = e;
                }
            } else {
                Component prev = a.prevSibling;
                a.prevSibling = e;
                e.prevSibling = prev;
                e.nextSibling = a;
                if (prev != null) {
                    prev.nextSibling = e;
                } else {
                    firstChild = e;
                }
            }
        }
        // parent is set after the links, and the hooks run after the invalidation, so
        // onChildAttached and onParentChanged see the final tree.
        e.parent = this;
        invalidateFrom(this);
        onChildAttached(e);
        e.onParentChanged(this);
        return this;
    }

    /**
     * Moves an existing child to the head of the list, which paintChildren draws first and hit
     * testing checks last. Does nothing for null, a non-child or the current first child. That
     * last check also ensures firstChild is still non-null after the unlink.
     */
    public final void moveToFront(Component e) {
        if (e == null || e.parent != this || firstChild == e)
            return;
        unlinkChild(e);
        firstChild.prevSibling = e;
        e.nextSibling = firstChild;
        firstChild = e;
        invalidateFrom(this);
    }

    /**
     * Places e directly after a, whatever the after argument holds. Returns at once if e already
     * follows a.
     */
    public final void moveChild(Component e, Component a, boolean after) {
        if (e == null || a == null || e.parent != this || a.parent != this || a.nextSibling == e)
            return;
        unlinkChild(e);
        Component next = a.nextSibling;
        a.nextSibling = e;
        e.prevSibling = a;
        e.nextSibling = next;
        if (next != null) {
            next.prevSibling = e;
        } else {
            lastChild = e;
        }
        invalidateFrom(this);
    }

    /**
     * Takes over e's whole child list and re-parents each node. This component's previous list is
     * replaced, not merged, and no attach or remove hooks run. e is left empty and invalidated. A
     * full refresh follows because the moved nodes now have a different ancestor chain for
     * selector matching.
     */
    public final void adoptChildren(Component e) {
        if (e == null)
            return;
        Component i = e.firstChild;
        while (i != null) {
            i.parent = this;
            i = i.nextSibling;
        }
        firstChild = e.firstChild;
        lastChild = e.lastChild;
        e.firstChild = null;
        e.lastChild = null;
        e.invalidateFrom(e);
        refresh(true);
    }

    /**
     * Clears e's sibling links but leaves e.parent set, so e can be relinked into this same list.
     */
    private void unlinkChild(Component e) {
        if (firstChild == e)
            firstChild = e.nextSibling;
        if (lastChild == e)
            lastChild = e.prevSibling;
        if (e.prevSibling != null)
            e.prevSibling.nextSibling = e.nextSibling;
        if (e.nextSibling != null) {
            e.nextSibling.prevSibling = e.prevSibling;
            e.nextSibling = null;
        }
        e.prevSibling = null;
    }

    /**
     * Does nothing on a root. The links and parent are cleared before the hooks run, so
     * onChildRemoved and onRemoved see the child already detached; p keeps the old parent so it
     * can be invalidated.
     */
    public void removeFromParent() {
        if (parent == null)
            return;

        if (parent.firstChild == this)
            parent.firstChild = nextSibling;
        if (parent.lastChild == this)
            parent.lastChild = prevSibling;

        if (prevSibling != null)
            prevSibling.nextSibling = nextSibling;
        if (nextSibling != null) {
            nextSibling.prevSibling = prevSibling;
            nextSibling = null;
        }
        prevSibling = null;
        Component p = parent;
        parent = null;
        p.invalidateFrom(p);
        p.onChildRemoved(this);
        onRemoved();
    }

    /**
     * Detaches every direct child and fires the same hooks as removeFromParent, but invalidates
     * only once at the end. If the manager's focused component is one of these direct children,
     * the manager's focus is set to null.
     */
    public void removeAllChildren() {
        if (firstChild == null)
            return;

        Component focus = null;
        FocusManager fm = getManager();
        if (fm != null)
            focus = fm.getFocused();
        Component i = firstChild;
        while (i != null) {
            // next is read before the child's links are cleared.
            Component next = i.nextSibling;
            i.parent = null;
            i.prevSibling = null;
            i.nextSibling = null;
            if (i == focus)
                fm.setFocused(null);
            onChildRemoved(i);
            i.onRemoved();
            i = next;
        }
        firstChild = null;
        lastChild = null;
        invalidateFrom(this);
    }

    /**
     * Unregisters from the data provider and recurses into the children. The tree links stay in
     * place.
     */
    public void destroy() {
        if (handler != null)
            handler.removeListener(this);
        destroyChildren();
    }

    public final void destroyChildren() {
        Component i = firstChild;
        while (i != null) {
            i.destroy();
            i = i.nextSibling;
        }
    }

    public final boolean isInvalid() {
        return invalid;
    }

    // Invalidation methods
    public final void invalidate() {
        invalidateFrom(this);
    }

    /**
     * Resets the size key and marks the layout dirty, then climbs while the parent is still valid.
     * The first ancestor that is already invalid ends the climb. root is only passed along.
     */
    protected void invalidateFrom(Component root) {
        cachedKey = -1;
        invalid = true;
        if (parent != null && !parent.invalid)
            parent.invalidateFrom(root);
    }

    protected final void markLayoutValid() {
        invalid = false;
    }

    /**
     * Marks the layout valid before delegating, so an invalidation raised during the layout pass
     * marks this component again.
     */
    public void layout() {
        invalid = false;
        Layout layout = getLayout();
        if (layout != null)
            layout.layoutChildren(this);
    }

    public void paint(Graphics g) {
        paintBackground(g);
        paintBorder(g);
    }

    /**
     * Fills and tiles the area inside margin and border. Images, alignments and repeats are picked
     * by index modulo their lengths, for as many passes as the longest array has entries. For
     * example, 2 images, 1 alignment and 3 repeats give three passes with images 0, 1 and 0. A
     * repeat count of 0 or less means no limit.
     */
    public final void paintBackground(Graphics g) {
        Insets margin = getMargin();
        Insets border = getBorder();
        int px = margin.left + border.left, py = margin.top + border.top;
        int pw = getWidth2() - margin.left - border.left - border.right - margin.right;
        int ph = getHeight2() - margin.top - border.top - border.bottom - margin.bottom;
        Color c = getBgColor();
        if (c != null) {
            g.setColor(c.getValue());
            g.fillRect(px, py, pw, ph);
        }
        Image[] images = getBgImage();
        if (images != null) {
            Alignment[] aligns = getBgAlign();
            Repeat[] repeats = getBgRepeat();
            int maxi = Math.max(images.length, Math.max(aligns.length, repeats.length));
            for (int i = 0; i < maxi; ++i) {
                Repeat rep = repeats[i % repeats.length];
                tileImage(g, images[i % images.length], px, py, pw, ph, aligns[i % aligns.length], rep.countX > 0 ? rep.countX : Integer.MAX_VALUE, rep.countY > 0 ? rep.countY : Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Draws the band inside the margin: colours per side first, then border images over them.
     * Nothing is drawn when the margin box has zero width or height.
     */
    public final void paintBorder(Graphics g) {
        // borders
        Insets margin = getMargin();
        int px = margin.left, py = margin.top;
        int pw = getWidth2() - margin.left - margin.right;
        int ph = getHeight2() - margin.top - margin.bottom;
        if (pw != 0 && ph != 0)
        {
        	Color[] borderColors = getBorderColors();
	        if (borderColors != null) {
	            Insets border = getBorder();
	            // The stroke style is applied only when the four border widths add up to 4 or
	            // less.
	            if (border.top + border.bottom + border.right + border.left <= 4) {
	                g.setStrokeStyle(getBorderStroke());
	            }
	            // Colour order is top, right, bottom, left. A 1-pixel side is drawn as a line and
	            // a thicker side as a filled rectangle. Each side stops short of the corner that
	            // the next side clockwise covers, so the corners are not painted twice.
	            if (borderColors[0] != null) {
	                g.setColor(borderColors[0].getValue());
	                if (border.top == 1)
	                    g.drawLine(px, py, px + pw - border.right - 1, py);
	                else if (border.top != 0)
	                    g.fillRect(px, py, pw - border.right, border.top);
	            }
	            if (borderColors[1] != null) {
	                g.setColor(borderColors[1].getValue());
	                if (border.right == 1)
	                    g.drawLine(px + pw - 1, py, px + pw - 1, py + ph - border.bottom - 1);
	                else if (border.right != 0)
	                    g.fillRect(px + pw - border.right, py, border.right, ph - border.bottom);
	            }
	            if (borderColors[2] != null) {
	                g.setColor(borderColors[2].getValue());
	                if (border.bottom == 1)
	                    g.drawLine(px + border.left, py + ph - 1, px + pw - 1, py + ph - 1);
	                else if (border.bottom != 0)
	                    g.fillRect(px + border.left, py + ph - border.bottom, pw - border.left, border.bottom);
	            }
	            if (borderColors[3] != null) {
	                g.setColor(borderColors[3].getValue());
	                if (border.left == 1)
	                    g.drawLine(px, py + border.top, px, py + ph - 1);
	                else if (border.left != 0)
	                    g.fillRect(px, py + border.top, border.left, ph - border.top);
	            }
	        }
	        // border images
	        Image[] borderImages = getBorderImages();
	        // Border images are drawn after the colours, so they cover them.
	        if (borderImages != null) {
	            Insets border = getBorder();
	            Alignment[] aligns = getBorderAlign();
	            // With 16 or more images, each side has a centred middle image (0 top, 4 right, 8
	            // bottom, 12 left) with tiled fillers on either side (15 and 1, 3 and 5, 9 and 7,
	            // 13 and 11). Corners are 2, 6, 10 and 14. A side is drawn only if its middle
	            // image exists. Alignment slots are 0, 2, 4 and 6 for the sides and 1, 3, 5 and 7
	            // for the corners.
	            if (borderImages.length >= 16) {
	                if (borderImages[0] != null) {
	                    if (borderImages[15] != null)
	                        tileImage(g, borderImages[15], px + border.left, py, (pw - border.left - border.right - borderImages[0].getWidth()) >> 1, border.top, alignFor(0, aligns),
	                                  Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    if (borderImages[1] != null)
	                        tileImage(g, borderImages[1], px + border.left + ((pw - border.left - border.right + borderImages[0].getWidth()) >> 1), py,
	                                  (pw - border.left - border.right - borderImages[0].getWidth()) >> 1, border.top, alignFor(0, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    // The middle image is centred between the fillers. With pw 100, side
	                    // borders of 4 and an image 20 wide, each filler is (92-20)>>1 = 36 wide,
	                    // and the middle starts 40 pixels right of px.
	                    tileImage(g, borderImages[0], px + border.left + ((pw - border.left - border.right - borderImages[0].getWidth()) >> 1), py, borderImages[0].getWidth(), border.top,
	                              alignFor(0, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	                }
	                if (borderImages[4] != null) {
	                    if (borderImages[3] != null)
	                        tileImage(g, borderImages[3], px + pw - border.right, py + border.top, border.right, (ph - border.top - border.bottom - borderImages[4].getHeight()) >> 1,
	                                  alignFor(2, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    if (borderImages[5] != null)
	                        tileImage(g, borderImages[5], px + pw - border.right,
	                                  py + border.top + ((ph - border.top - border.bottom + borderImages[4].getHeight()) >> 1),
	                                  border.right, (ph - border.top - border.bottom - borderImages[4].getHeight()) >> 1, alignFor(2, aligns),
	                                  Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    tileImage(g, borderImages[4], px + pw - border.right, py + border.top + ((ph - border.top - border.bottom - borderImages[4].getHeight()) >> 1),
	                              border.right, borderImages[4].getHeight(), alignFor(2, aligns),
	                              Integer.MAX_VALUE, Integer.MAX_VALUE);
	                }
	                if (borderImages[8] != null) {
	                    if (borderImages[9] != null)
	                        tileImage(g, borderImages[9], px + border.left, py + ph - border.bottom, (pw - border.left - border.right - borderImages[8].getWidth()) >> 1, border.bottom, alignFor(4, aligns),
	                                  Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    if (borderImages[7] != null)
	                        tileImage(g, borderImages[7], px + border.left + ((pw - border.left - border.right + borderImages[8].getWidth()) >> 1), py + ph - border.bottom,
	                                  (pw - border.left - border.right - borderImages[8].getWidth()) >> 1, border.bottom, alignFor(4, aligns), Integer.MAX_VALUE,
	                                  Integer.MAX_VALUE);
	                    tileImage(g, borderImages[8], px + border.left + ((pw - border.left - border.right - borderImages[8].getWidth()) >> 1), py + ph - border.bottom,
	                              borderImages[8].getWidth(), border.bottom, alignFor(4, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	                }
	                if (borderImages[12] != null) {
	                    if (borderImages[13] != null)
	                        tileImage(g, borderImages[13], px, py + border.top, border.left, (ph - border.top - border.bottom - borderImages[12].getHeight()) >> 1, alignFor(6, aligns),
	                                  Integer.MAX_VALUE, Integer.MAX_VALUE);
	                    if (borderImages[11] != null)
	                        tileImage(g, borderImages[11], px, py + border.top + ((ph - border.top - border.bottom + borderImages[12].getHeight()) >> 1),
	                                  border.left, (ph - border.top - border.bottom - borderImages[12].getHeight()) >> 1, alignFor(6, aligns), Integer.MAX_VALUE,
	                                  Integer.MAX_VALUE);
	                    tileImage(g, borderImages[12], px, py + border.top + ((ph - border.top - border.bottom - borderImages[12].getHeight()) >> 1),
	                              border.left, borderImages[12].getHeight(), alignFor(6, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	                }
	                if (borderImages[2] != null)
	                    tileImage(g, borderImages[2], px + pw - border.right, py, border.right, border.top, alignFor(1, aligns),
	                              Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	                if (borderImages[6] != null)
	                    tileImage(g, borderImages[6], px + pw - border.right, py + ph - border.bottom, border.right, border.bottom,
	                              alignFor(3, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	                if (borderImages[10] != null)
	                    tileImage(g, borderImages[10], px, py + ph - border.bottom, border.left, border.bottom,
	                              alignFor(5, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	                if (borderImages[14] != null)
	                    tileImage(g, borderImages[14], px, py, border.left, border.top,
	                              alignFor(7, aligns), Integer.MAX_VALUE, Integer.MAX_VALUE);
	            } else {
	                // Fewer than 16 images are read as eight slots running clockwise from the top
	                // edge: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5 bottom-left,
	                // 6 left, 7 top-left. Edges are tiled between the corner areas.
	                if (borderImages[0] != null)
	                    tileImage(g, borderImages[0], px + border.left, py, pw - border.left - border.right, border.top, alignFor(0, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[1] != null)
	                    tileImage(g, borderImages[1], px + pw - border.right, py, border.right, border.top, alignFor(1, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[2] != null)
	                    tileImage(g, borderImages[2], px + pw - border.right, py + border.top, border.right, ph - border.top - border.bottom, alignFor(2, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[3] != null)
	                    tileImage(g, borderImages[3], px + pw - border.right, py + ph - border.bottom, border.right, border.bottom, alignFor(3, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[4] != null)
	                    tileImage(g, borderImages[4], px + border.left, py + ph - border.bottom, pw - border.left - border.right, border.bottom, alignFor(4, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[5] != null)
	                    tileImage(g, borderImages[5], px, py + ph - border.bottom, border.left, border.bottom, alignFor(5, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[6] != null)
	                    tileImage(g, borderImages[6], px, py + border.top, border.left, ph - border.top - border.bottom, alignFor(6, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	                if (borderImages[7] != null)
	                    tileImage(g, borderImages[7], px, py, border.left, border.top, alignFor(7, aligns),
	                            Integer.MAX_VALUE, Integer.MAX_VALUE);
	            }
	        }
        }
    }

    /**
     * Falls back to CENTER when there is no alignment array or the slot is null. An array shorter
     * than index+1 throws.
     */
    private static Alignment alignFor(int index, Alignment[] aligns) {
        Alignment align = null;
        if (aligns != null)
            align = aligns[index];
        if (align != null)
            return align;
        return Alignment.CENTER;
    }

    /**
     * Tiles the given image in the given area using the given alignment. The
     * number of horizontal or vertical repetitions may be limited using the
     * respective parameters.
     * @param g the graphics
     * @param image the image
     * @param x the x position of the the area for tiling
     * @param y the y position of the the area for tiling
     * @param w the width of the the area for tiling
     * @param h the height of the the area for tiling
     * @param align the alignment
     * @param maxHoriz the maximum number of horizontal repetitions or
     * Integer.MAX_VALUE for no limit
     * @param maxVert the maximum number of vertical repetitions or
     * Integer.MAX_VALUE for no limit
     */
    private static void tileImage(Graphics g, Image image, int x, int y, int w, int h, Alignment align, int maxHoriz,
            int maxVert) {
        // Intersects the target area with the current clip and restores the original clip
        // afterwards, so tiles never spill outside the w by h area or the caller's clip.
        int cx = g.getClipX(), cy = g.getClipY();
        int mcx = cx + g.getClipWidth(), mcy = cy + g.getClipHeight();
        int nx = x, ny = y, ux = x + w, uy = y + h;
        if (nx < cx)
            nx = cx;
        if (ny < cy)
            ny = cy;
        if (ux > mcx)
            ux = mcx;
        if (uy > mcy)
            uy = mcy;
        g.setClip(nx, ny, ux - nx, uy - ny);
        int iw = image.getWidth(), ih = image.getHeight();
        // Each tile count is the rounded-up quotient of the area size by the image size, capped by
        // the limit. For example, w 50 with a 16-pixel image gives 4 columns.
        int numHoriz = Math.min(maxHoriz, Ints.toInt(Ints.ceil(Ints.divide(w, iw))));
        int numVert = Math.min(maxVert, Ints.toInt(Ints.ceil(Ints.divide(h, ih))));
        int xFactor = 1;
        int yFactor = 1;
        // A fill alignment centres the block of tiles and lets it overhang evenly; h 40, ih 16 and
        // 3 rows start 4 pixels above y. An alignment answering isTop instead puts the first tile
        // at the bottom edge and steps upward.
        if (align.isVerticalFill())
            y += (h - (ih * numVert)) / 2;
        else if (align.isTop()) {
            y += h - ih;
            yFactor = -1;
        }
        // Horizontally, fill centres the same way. An alignment answering isBottom puts the first
        // tile at the right edge and steps leftward.
        if (align.isHorizontalFill())
            x += (w - (iw * numHoriz)) / 2;
        else if (align.isBottom()) {
            x += w - iw;
            xFactor = -1;
        }

        for (int iCol = 0; iCol < numHoriz; ++iCol)
            for (int iRow = 0; iRow < numVert; ++iRow)
                g.drawImage(image, x + iCol * iw * xFactor, y + iRow * ih * yFactor, 0);
        g.setClip(cx, cy, mcx - cx, mcy - cy);
    }

    /**
     * Paints this subtree in the parent's coordinate space, then restores the translation and the
     * clip, so the next sibling starts from the same graphics state.
     */
    public void render(Graphics g)
    {
        // A component with a modal owner follows that owner's visibility, and so does its overlay
        // rule.
        if (modalOwner != null)
        {
            boolean overlayPaintable = modalOwner.isShown() && modalOwner.paintable;
            if (!(overlayPaintable &&
                (modalOwner.clipped || (Game.getOverlay() == null))))
            return;
        }
        if (!visible || !paintable)
            return;
        if (!clipped && (Game.getOverlay() != null))
            return;

        int saveClipWidth = g.getClipWidth();
        int saveClipHeight = g.getClipHeight();
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();

        // Culls a component whose box lies wholly outside the current clip. Components with zero
        // or negative width or height skip this test.
        if (width > 0 && height > 0 &&
            (saveClipX + saveClipWidth <= posX || saveClipX >= posX + width ||
            saveClipY + saveClipHeight <= posY || saveClipY >= posY + height))
            return;

        g.translate(posX, posY);
        // With flash n above 0, the subtree is skipped while bit n of the scheduler's run counter
        // is 1. For example, n 3 hides it for 8 runs and shows it for the next 8.
        if (getFlash() > 0 && ((TaskScheduler.main.runCount >> getFlash()) & 1) == 1) {
            // hidden during this flash phase
        } else {
            if (width > 0 && height > 0)
                g.clipRect(0, 0, width, height);
            paint(g);
            Insets insets = getInsets();
            // Children are clipped to the area inside margin, border and padding, which also stays
            // within the box clipped above.
            g.clipRect(insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom);
            paintChildren(g);
        }
        g.translate(-posX, -posY);
        g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
    }

    protected void paintChildren(Graphics g)
    {
        // Default widget paints all children
        for (Component c = firstChild; c != null; c = c.nextSibling)
            c.render(g);
    }

    /**
     * With reset true, every descendant drops its matched rules and flags, and this component then
     * clears only its own flags. With reset false, only this component's matched rules are
     * dropped, while the flags of the whole subtree are cleared. Both paths end by invalidating
     * the layout up the tree.
     */
    public void refresh(boolean reset) {
        matchedRules = null;
        if (reset)
            for (Component i = firstChild; i != null; i = i.nextSibling)
                i.refresh(reset);
        resetCache(!reset);
        invalidateFrom(this);
    }

    public void resetCache(boolean deep)
    {
        // Clearing the bits is enough: the stored values stay in their fields, but each getter
        // fetches again once its bit is unset.
        cacheFlags = 0;
        if (deep)
            for (Component i = firstChild; i != null; i = i.nextSibling)
                i.resetCache(deep);
    }

    /**
     * Checks the matched rules in order and returns the value for name from the first rule whose
     * whole selector matches; a rule parameter holding null yields the default. With inherit set,
     * the parent chain is asked next, and the default comes last.
     */
    protected Object lookupProperty(String name, boolean inherit) {
        if (matchedRules == null)
            matchedRules = Game.findRules(this);

        if (matchedRules != null) {
            for (int ruleIndex = 0; ruleIndex < matchedRules.size(); ++ruleIndex) {
                ParameterList item = (ParameterList) matchedRules.elementAt(ruleIndex);
                // The key is a selector chain. The first segment must match this component itself.
                // Each further segment (p.parent) is searched from the component that matched the
                // previous segment, upward through its ancestors.
                ResourcePath p = item.getKey();
                Component walker = this;
                boolean found = true;
                while (p != null) {
                    boolean findParent = item.getKey() != p;
                    Component ipp = walker;
                    ResourcePath selp = p;
                    while (ipp != null) {
                        // A segment matches when each part it has agrees: the owner with the type
                        // name of type or getKind, the member with text, the suffix with one of
                        // the style classes, and every argument with hasStyle.
                        if (selp.hasOwner()) {
                            if (!selp.getOwner().equals(MarkupStreamReader.widgetTypeNames[ipp.type])
                                    && !selp.getOwner().equals(MarkupStreamReader.widgetTypeNames[ipp.getKind()])) {
                                // No match, go up
                                ipp = findParent ? ipp.parent : null;
                                continue;
                            }
                        }
                        if (selp.hasMember()) {
                            if (!selp.getMember().equals(ipp.text)) {
                                // no match, go up
                                ipp = findParent ? ipp.parent : null;
                                continue;
                            }
                        }
                        if (selp.hasSuffix()) {
                            String[] sc = ipp.styleClasses;
                            if (sc == null) {
                                // no match, go up
                                ipp = findParent ? ipp.parent : null;
                                continue;
                            } else {
                                boolean found2 = false;
                                for (int x = sc.length - 1; x >= 0; --x) {
                                    if (selp.getSuffix().equals(sc[x])) {
                                        // match
                                        found2 = true;
                                        break;
                                    }
                                }
                                if (!found2) {
                                    // no match, go up
                                    ipp = findParent ? ipp.parent : null;
                                    continue;
                                }
                            }
                        }
                        if (selp.hasArguments()) {
                            String[] arr = selp.getArguments();
                            int k;
                            // Scans from the last argument down. k ends at -1 only if hasStyle is
                            // true for all of them.
                            for (k = arr.length - 1; k >= 0 && ipp.hasStyle(arr[k]); --k);
                            if (k != -1) {
                                // no match, go up
                                ipp = findParent ? ipp.parent : null;
                                continue;
                            }
                        }
                        break;
                    }
                    walker = ipp;
                    if (walker == null) {
                        found = false;
                        break;
                    }
                    p = p.parent;
                }
                if (found) { // the whole selector chain matched
                    Parameter param = item.findParam(name);
                    if (param != null) {
                        Object val = param.getValue();
                        return (val != null) ? val : getDefaultProperty(name);
                    }
                }
            }
        }
        // A null answer from the parent chain falls through to this component's own default.
        if (inherit && parent != null) {
            Object val = parent.lookupProperty(name, inherit);
            if (val != null)
                return val;
        }
        return getDefaultProperty(name);
    }

    /**
     * Names not listed here, such as bg-color, border-color, border-image or flash, default to
     * null, which their getters treat as not set.
     */
    protected Object getDefaultProperty(String name) {
        if ("layout".equals(name))
            return defaultLayout;
        else if ("margin".equals(name))
            return defaultMargin;
        else if ("border".equals(name))
            return defaultBorder;
        else if ("padding".equals(name))
            return defaultPadding;
        else if ("min-size".equals(name))
            return defaultMinSize;
        else if ("gap".equals(name))
            return defaultGap;
        else if ("span".equals(name))
            return defaultSpan;
        else if ("weight".equals(name))
            return defaultWeight;
        else if ("align".equals(name))
            return defaultAlign;
        else if ("color".equals(name))
            return Color.BLACK;
        else if ("max-size".equals(name))
            return defaultMaxSize;
        else if ("size".equals(name))
            return defaultSize;
        else
            return null;
    }

    private Alignment[] getBgAlign() {
        if (!cacheEnabled)
        {
            Alignment[] a = (Alignment[])lookupProperty("bg-align", false);
            if (a != null)
                return a;
            return defaultAligns;
        }
        
        if (!isCached(0x8000))
        {
            Alignment[] a = (Alignment[])lookupProperty("bg-align", false);
            if (a != null)
                bgAlignCache = a;
            else
                bgAlignCache = defaultAligns;
            cacheFlags |= 0x8000;
        }
        
        return bgAlignCache;
    }

    private Repeat[] getBgRepeat() {
        if (!cacheEnabled)
        {
            Repeat[] r = (Repeat[])lookupProperty("bg-repeat", false);
            if (r != null)
                return r;
            return defaultRepeats;
        }

        if (!isCached(0x4000))
        {
            Repeat[] r = (Repeat[])lookupProperty("bg-repeat", false);
            if (r != null)
                bgRepeatCache = r;
            else
                bgRepeatCache = defaultRepeats;
            cacheFlags |= 0x4000;
        }

        return bgRepeatCache;
    }

    private Color[] getBorderColors() {
        if (!cacheEnabled)
            return (Color[])lookupProperty("border-color", false);
        
        if (!isCached(0x100))
        {
            Object obj = lookupProperty("border-color", false);
            if (obj != null)
                borderColorsCache = (Color[])obj;
            else
                borderColorsCache = null;
            cacheFlags |= 0x100;
        }
        
        return borderColorsCache;
    }

    /**
     * A missing value means Graphics.SOLID. A present value must be an Integer.
     */
    private int getBorderStroke() {
        if (!cacheEnabled)
        {
            Object obj = lookupProperty("border-stroke", false);
            return obj != null ? ((Integer)obj).intValue() : Graphics.SOLID;
        }

        if (!isCached(0x200))
        {
            Object obj = lookupProperty("border-stroke", false);
            if (obj != null)
                borderStrokeCache = ((Integer)obj).intValue();
            else
                borderStrokeCache = Graphics.SOLID;
            cacheFlags |= 0x200;
        }
        
        return borderStrokeCache;
    }

    private Image[] getBorderImages() {
        if (!cacheEnabled)
            return (Image[])lookupProperty("border-image", false);
        
        if (!isCached(0x400))
        {
            Object obj = lookupProperty("border-image", false);
            if (obj != null)
                borderImageCache = (Image[])obj;
            else
                borderImageCache = null;
            cacheFlags |= 0x400;
        }
        return borderImageCache;
    }

    private Alignment[] getBorderAlign() {
        if (!cacheEnabled)
            return (Alignment[])lookupProperty("border-align", false);
        
        if (!isCached(0x800))
        {
            Object obj = lookupProperty("border-align", false);
            if (obj != null)
                borderAlignCache = (Alignment[])obj;
            else
                borderAlignCache = null;
            cacheFlags |= 0x800;
        }
        return borderAlignCache;
    }

    public void update()
    {
        // Hook for subclasses
    }

    /**
     * Finds the closest focusable neighbor in the given direction.
     * @param start the component which initiated the search
     * @param origin the component whose center the distances are measured
     * from
     * @param currentBest the best match so far, used when walking the
     * hierarchy
     * @param forward if true, next siblings and first children are walked,
     * otherwise previous siblings and last children
     * @param align the direction in which to search
     * @return a neighboring focusable element in the given direction using the
     * given alignment
     */
    public final Component findNeighbor(Component start, Component origin, Component currentBest, boolean forward,
            Alignment align, boolean showAll, boolean subTree, boolean parentTree) {
        // Walks the tree from start and tests each component that is shown, focusable, not focused
        // and not start itself. Without origin or align, the first such candidate is returned.
        // With both, the best candidate under the rules below is kept and returned after the whole
        // walk.
        boolean shown = isShown();
        if (showAll && start != this && !isFocused() && isFocusable() && shown) {
            if (origin == null || align == null)
                return this;
            boolean selected;
            // Distances are measured between centres of the margin boxes in absolute coordinates.
            int x = origin.getAbsoluteX() + origin.centerX;
            int y = origin.getAbsoluteY() + origin.centerY;
            int ox = this.getAbsoluteX() + centerX - x;
            int oy = this.getAbsoluteY() + centerY - y;
            if (currentBest == null) {
                // For a first candidate only the sign on one axis counts. isTop wants oy above 0
                // and isLeft wants oy below 0. isBottom wants ox above 0 and isRight wants ox
                // below 0. For example, origin centre (50,50) and candidate (50,80) give ox 0 and
                // oy 30, which is accepted under isTop.
                if (align.isLeft() || align.isTop()) {
                    if (((oy != 0) && ((align.isTop() && oy > 0) || (align.isLeft() && oy < 0)))) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                } else {
                    if (((ox != 0) && ((align.isBottom() && ox > 0) || (align.isRight() && ox < 0)))) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                }
            } else {
                int bx = currentBest.getAbsoluteX() + currentBest.centerX - x;
                int by = currentBest.getAbsoluteY() + currentBest.centerY - y;
                // A later candidate must be on the required side, no farther than the current best
                // on either axis, and strictly closer in the sum of both axes. On a tie in that
                // sum, the earlier one stays.
                if (align.isLeft() || align.isTop()) {
                    selected = ((Math.abs(oy) <= Math.abs(by)) && (oy != 0)
                            && ((align.isTop() && oy > 0) || (align.isLeft() && oy < 0))
                            && ((Math.abs(ox) <= Math.abs(bx)))
                            && ((Math.abs(ox) + Math.abs(oy)) < (Math.abs(bx) + Math.abs(by))));
                } else {
                    selected = ((Math.abs(ox) <= Math.abs(bx)) && (ox != 0)
                            && ((align.isBottom() && ox > 0) || (align.isRight() && ox < 0))
                            && ((Math.abs(oy) <= Math.abs(by)))
                            && ((Math.abs(ox) + Math.abs(oy)) < (Math.abs(bx) + Math.abs(by))));
                }
            }
            if (selected)
                currentBest = this;
        } else if (subTree && shown) {
            // Descends into the children from the end that matches the walk direction, passing
            // parentTree false so that the subtree walk never climbs.
            Component child = forward ? firstChild : lastChild;
            if (child != null) {
                Component result = child.findNeighbor(start, origin, currentBest, forward, align, true, true, false);
                if (origin == null || align == null) {
                    if (result != null)
                        return result;
                }
                currentBest = result;
            }
        }
        if (start != this) {
            Component sibling = forward ? nextSibling : prevSibling;
            if (sibling != null) {
                // Without origin or align, a non-null result from the sibling walk is returned at
                // once; otherwise it becomes the best so far and the parents are still searched.
                Component result = sibling.findNeighbor(start, origin, currentBest, forward, align, true, true, false);
                if ((origin == null || align == null) && result != null)
                    return result;
                currentBest = result;
            }
            // The parent is called with subTree false, so its children are not searched again from
            // there. Only the parent itself, its later siblings and its ancestors are examined.
            if (parentTree && parent != null && shown) {
                Component result = parent.findNeighbor(start, origin, currentBest, forward, align, true, false, true);
                if (origin == null || align == null) {
                    if (result != null)
                        return result;
                }
                currentBest = result;
            }
        }
        return currentBest;
    }

    /**
     * Hands the byte to the parent, whose class may answer it. The shared depth counter ends the
     * climb after at most 9 hops. The result is false at a root or at that limit.
     */
    public boolean dispatchByte(byte origin, int type) {
        depth += 1;
        if (this.parent != null && depth < 10) {
            boolean prg = this.parent.dispatchByte(origin, type);
            depth = 0;
            return prg;
        } else {
            depth = 0;
            return false;
        }
    }

    /**
     * Runs the event script stored under the given id in the data block of
     * the given kind.
     * @param action the kind of data block
     * @param mode the id of the entry to run
     * @return true if a matching entry was found and posted, otherwise false
     */
    public boolean applyDataEntry(byte action, int mode) {
        // The header test comes first: every bit of mode must be set in the block's first int.
        // Entries follow the 4-byte header, each as a 4-byte id, a 16-bit length and that many
        // bytes of text. The first entry whose id equals mode becomes an event and is run.
        if (hasBinaryFlags(mode, action)) {
            byte[] bytes = null;
            switch (action) {
                case 10:
                    bytes = normalData;
                    break;
                case 11:
                    bytes = activeData;
                    break;
                case 12:
                    bytes = hoverData;
                    break;
                default:
                    break;
            }
            // A block that holds only the 4-byte header has no entries.
            if (bytes != null && bytes.length > 4) {
                int bindex = 4;
                while (bindex < bytes.length) {
                    int im = Bytes.readInt(bytes, bindex);
                    // big-endian 16-bit length of the entry text
                    short len = 0;
                    if (bytes.length >= 2)
                        len = (short) ((short) ((0xff & bytes[bindex + 4]) << 8) + (0xff & bytes[bindex + 5]));
                    // The text bytes are decoded with the platform's default charset.
                    String text = new String(bytes, bindex + 6, len);
                    if (im == mode) {
                        Game.run(Game.createEvent(text, this));
                        return true;
                    }
                    // Skips the id, the length and the text. For example, an entry at offset 4
                    // with length 12 holds its text at 10 to 21, and the next entry starts at 22.
                    bindex += len + 6;
                }
            }
        }
        return false;
    }

    /**
     * Forwards up the chain with no depth limit until some class answers or the root returns
     * false.
     */
    public boolean dispatchByteInt(byte origin, int type, int value) {
        if (parent != null)
            return parent.dispatchByteInt(origin, type, value);
        return false;
    }

    public boolean handleByte(byte type) {
        return false;
    }

    public boolean canHandleEvents() {
        return false;
    }

    /**
     * Forces a firing of all template rules in this component.
     * @return true if there were rules to fire and the component has a bound
     * data provider, otherwise false
     */
    public final boolean fireAll() {
        // Re-evaluates every binding and then invalidates the layout once.
        if (handler != null && hasActions()) {
            for (TemplateRule a = (TemplateRule) templateRules.getFirst(); a != null; a = a.next)
                a.validate();
            invalidateFrom(this);
            return true;
        }
        return false;
    }

    /**
     * Forces a dispatch of all actions with a given update name.
     * @param changedField the name of the updated field
     * @return true if at least one rule was fired, otherwise false
     */
    public final boolean fireActionsFor(String changedField) {
        // Re-evaluates only the bindings that list changedField among their argument names. The
        // layout is invalidated once for each binding that fires.
        if (handler != null && hasActions()) {
            boolean dispatched = false;
            for (TemplateRule a = (TemplateRule) templateRules.getFirst(); a != null; a = a.next) {
                if (a.containsName(changedField)) {
                    a.validate();
                    invalidateFrom(this);
                    dispatched = true;
                }
            }
            return dispatched;
        }
        return false;
    }

    /**
     * Fires an attach or detach event on this component and all its
     * descendants.
     * @param root the component passed to the event handlers
     * @param attach true for an attach event, false for a detach event
     */
    protected void propagateAttach(Component root, boolean attach) {
        // Pre-order: the component gets the event before its children.
        if (attach)
            onAttachedTo(root);
        else
            onDetachedFrom(root);
        for (Component i = firstChild; i != null; i = i.nextSibling)
            i.propagateAttach(root, attach);
    }

    public boolean handleString(byte op, String strVal, DataProvider handlerCtx, Event event)
    {
        return false;
    }

    /**
     * Determines if the given component is an ancestor of this component.
     * @param e the component to test for
     * @return true if this component is a (child of a) child of the given
     * component, otherwise false
     */
    public final boolean isAncestorOf(Component e) {
        // True when e lies on this component's parent chain, that is when e is an ancestor of this
        // component. The component itself does not count.
        Component i = this;
        while (i.parent != null) {
            if (i.parent == e)
                return true;
            i = i.parent;
        }
        return false;
    }

    // Events triggered by the component
    protected void onParentChanged(Component newParent) {
    }

    protected void onRemoved() {
    }

    /**
     * Fires from insertChild after the links and parent are set, and before the child's
     * onParentChanged.
     */
    protected void onChildAttached(Component addedChild) {
    }

    protected void onChildRemoved(Component removedChild) {
    }

    protected void onDetachedFrom(Component client) {
    }

    protected void onAttachedTo(Component client) {
    }

    public final void setModalOwner(Component owner) {
        modalOwner = owner;
    }

    /**
     * Reconnects all components in the tree that have a data provider to the
     * given data provider.
     * @param handler the data provider to connect to
     */
    public void notifyHandlers(DataProvider handler) {
        // Only components that already have a provider are switched, and they register as
        // listeners again only if they have bindings. The walk follows nextSibling before
        // firstChild, so a call on one node also covers its later siblings and their subtrees.
        if (this.handler != null) {
            this.handler.removeListener(this);
            this.handler = handler;
            if (hasActions())
                handler.addListener(this);
        }
        if (nextSibling != null)
            nextSibling.notifyHandlers(handler);
        if (firstChild != null)
            firstChild.notifyHandlers(handler);
    }

    /**
     * Copies the template tree.
     * @param provider the data context for the copy
     * @return the copied and linked component tree
     */
    public Component copy(DataProvider provider) {
        // Builds a new component of the same type with the same text and visibility, a copy of the
        // style rules and the same class array, then copies the children recursively through
        // addChild. If the template has a provider, the copy uses provider instead, gets its
        // bindings rebuilt with itself as owner, and registers as a listener. Without a template
        // provider, the copy is unbound and gets no bindings.
        Component e = new Component(type);
        e.text = this.text;
        e.visible = this.visible;
        if (styleRules != null)
            e.setStyleRules(styleRules.copy());
        e.setStyleClasses(styleClasses);
        if (handler != null) {
            e.handler = provider;
            if (hasActions()) {
                TemplateRule a = (TemplateRule) templateRules.getFirst();
                e.templateRules = new RecordList();
                int numRules = templateRules.size();
                // Walks the template list by size and next together. The copies keep index,
                // argument names and expression.
                for (int i = 0; i < numRules; ++i) {
                    e.templateRules.add(new TemplateRule(e, a.index, a.argNames, a.expression));
                    a = a.next;
                }
            }
            provider.addListener(e);
        }
        for (Component i = firstChild; i != null; i = i.nextSibling)
            e.addChild(i.copy(provider));
        return e;
    }

    /**
     * Type name, then "@", then the hash code.
     */
    public String toString() {
        return new StringBuffer().append(MarkupStreamReader.widgetTypeNames[type]).append("@").append(hashCode()).toString();
    }

    // gives template rules access to the private handler field
    static DataProvider handlerOf(Component c)
    {
    	return c.handler;
    }

    /**
     * Sets a style property by name (e.g. "flash", "align", "layout-data") on this component's
     * own rule.
     */
    public boolean setAttribute(String name, String value) {
        // Always returns true. The value goes through addStyleDeclaration, so it is stored as a
        // style parameter and the caches are reset.
        addStyleDeclaration(name, value);
        return true;
    }

    /**
     * Drops this component's matched rules and clears the cache flags of the whole subtree.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Data binding of one attribute (added with addAction, kept in templateRules). validate fills
     * in the expression from the owner's data provider and applies it to attribute index: each
     * {name} is replaced by the provider's string value of that field (empty when unset). When
     * the owner takes the attribute as an object (handleAction(index)) and the expression is a
     * single {name}, the raw value goes to setAttributeObject instead, e.g. a list cell as an
     * Event. containsName tells whether a changed field concerns the rule.
     */
    public class TemplateRule implements Node {
        /**
         * The component whose attribute the rule sets and whose handler supplies the data.
         */
        public final Component owner;
        public final int index;
        public final String[] argNames;
        public final String expression;
        /**
         * Links that RecordList follows through the Node interface.
         */
        public TemplateRule next;
        private TemplateRule prev;

        public TemplateRule(int index, String[] argNames, String expression) {
            this(Component.this, index, argNames, expression);
        }

        public TemplateRule(Component owner, int index, String[] argNames, String expression) {
            this.owner = owner;
            this.index = index;
            this.argNames = argNames;
            this.expression = expression;
        }

        public final Node getNext() {
            return next;
        }

        public final void setNext(Node node) {
            next = (TemplateRule) node;
        }

        public final Node getPrev() {
            return prev;
        }

        public final void setPrev(Node node) {
            prev = (TemplateRule) node;
        }

        /**
         * Exact string match against each argument name.
         */
        public final boolean containsName(String field) {
            for (int i = argNames.length - 1; i >= 0; --i)
                if (argNames[i].equals(field))
                    return true;
            return false;
        }

        public final void validate() {
            // With no provider on the owner, nothing happens.
            DataProvider data = owner.handler;
            if (data == null)
                return;
            int n = expression.length();
            // The object path needs the form {name} with no closing brace before the last
            // character. So {cell} passes the raw value of cell, while {a}{b} takes the text path
            // because its first closing brace is not last.
            if (owner.handleAction(index) && n > 1 && expression.charAt(0) == '{' && expression.indexOf('}') == n - 1) {
                owner.setAttributeObject(index, data.getValue(expression.substring(1, n - 1)));
                return;
            }
            StringBuffer sb = new StringBuffer();
            int i = 0;
            // For example, "Lvl {level}/{max}" with level 3 and max 10 gives "Lvl 3/10", and a
            // field without a string value adds nothing. An unclosed brace stops the scan and the
            // rest is appended as it stands, so "a{b" stays "a{b".
            for (int open = expression.indexOf('{'); open >= 0; open = expression.indexOf('{', i)) {
                int close = expression.indexOf('}', open);
                if (close < 0)
                    break;
                sb.append(expression.substring(i, open));
                String value = data.getString(expression.substring(open + 1, close));
                if (value != null)
                    sb.append(value);
                i = close + 1;
            }
            // The result goes through the numeric-id setAttribute, not the style overload.
            owner.setAttribute(index, sb.append(expression.substring(i)).toString());
        }
    }
}
