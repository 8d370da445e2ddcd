package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base of the text-bearing components (TextNode, TextBlock, TextInput). The text content is
 * kept in name (attribute 2), apart from the id text of Component; it is drawn with the system
 * font in the given style bits (Font.STYLE_BOLD 1, STYLE_ITALIC 2, STYLE_UNDERLINED 4).
 */
public abstract class StyledComponent extends Component {
    protected String name;
    private int fontStyle = Font.STYLE_PLAIN;
    private boolean focusable;

    public StyledComponent(int type) {
        super(type);
    }

    public boolean setAttribute(int id, String value) {
        // Attribute 2 is the text content; every other id goes on to Component.
        if (2 == id) {
            setName(value);
            return true;
        }
        return super.setAttribute(id, value);
    }

    public Object getAttribute(int id) {
        if (2 == id)
            return name;
        return super.getAttribute(id);
    }

    public final String getName() {
        return name;
    }

    /**
     * Sets the text content and lays the component out again; returns this for chaining.
     */
    public StyledComponent setName(String name) {
        this.name = name;
        // The new text changes the size, so the layout is computed again.
        invalidate();
        return this;
    }

    /**
     * The text as drawn; subclasses may show something else than the content (a masked password).
     */
    public String getLabel() {
        return name;
    }

    public final Font getFont() {
        // The font is looked up from the style bits on each call; face and size never change.
        return Font.getFont(Font.FACE_SYSTEM, fontStyle, Font.SIZE_MEDIUM);
    }

    public final void setFontStyle(int style) {
        // Bold or italic text has a different width, so the layout is invalidated.
        fontStyle = style;
        invalidate();
    }

    public boolean isFocusable() {
        return focusable;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }
}
