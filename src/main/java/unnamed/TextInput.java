package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Editable one-line text field; the text is the name of the StyledComponent. Typing is multi-tap
 * on the number keys (MIDP key codes 48-57): repeated taps of one key within 2 seconds cycle
 * through its letters, and TimeoutHandler commits the pending letter afterwards. '#' (35) cycles
 * the mode lower case, upper case, digits; '*' (42) deletes the character before the cursor;
 * left (4) and right (8) move the cursor.
 * Attributes: 2 text, 16 kind ("password" masks the text, "number" allows digits only),
 * 17 maximum length.
 */
public final class TextInput extends StyledComponent {
    private static final String[] KEY_LETTERS = { " 0", ".,?!1@'-_/:", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    private int cursor;
    private boolean password;
    private boolean numeric;
    private int maxLength = 32;
    /** 0 lower case, 1 upper case, 2 digits */
    private int mode;
    private boolean focused;
    /** time of the last tap of the pending letter, 0 when nothing is pending */
    private long start;
    private int lastKey = -1;
    private int tapCount;

    public TextInput() {
        super(16);
        // The text starts empty, not null, so length and substring below never meet null.
        name = "";
        setFocusable(true);
    }

    public boolean setAttribute(int id, String value) {
        switch (id) {
            case 16:
                password = "password".equals(value);
                numeric = "number".equals(value);
                // A number field starts in digit mode and stays there, because '#' leaves the mode
                // alone when numeric is set.
                mode = numeric ? 2 : 0;
                return true;
            case 17:
                // A value that is not a number throws NumberFormatException here.
                maxLength = Integer.parseInt(value);
                return true;
            default:
                return super.setAttribute(id, value);
        }
    }

    public StyledComponent setName(String text) {
        // Null becomes empty text. The cursor moves to the end, and any pending letter is dropped,
        // because the old cursor may lie past the new text.
        super.setName(text != null ? text : "");
        cursor = name.length();
        lastKey = -1;
        start = 0;
        return this;
    }

    /** The most characters the field takes (attribute 17): the limit chat checks faces and links against. */
    public final int getIndex() {
        return maxLength;
    }

    public String getLabel() {
        if (!password)
            return name;
        StringBuffer sb = new StringBuffer();
        for (int i = name.length(); i > 0; --i)
            sb.append('*');
        return sb.toString();
    }

    public final boolean isFocused() {
        return focused;
    }

    public final boolean hasStyle(String state) {
        return "hover".equals(state) && focused;
    }

    public final boolean handleByte(byte eventType) {
        // Event 30 gains focus and 31 loses it. Losing focus commits the pending letter.
        if (eventType == 30 || eventType == 31) {
            focused = eventType == 30;
            if (!focused)
                resetStart(this);
            refresh(false);
            return true;
        }
        return super.handleByte(eventType);
    }

    public final boolean dispatchByte(byte type, int code) {
        if (type != 10 && type != 12)
            return super.dispatchByte(type, code);
        if (code == 4 || code == 8) {
            resetStart(this);
            // The cursor is clamped to 0..length. When it cannot move, such as left at 0, the key
            // is passed on instead of being consumed.
            int moved = Math.max(0, Math.min(name.length(), cursor + (code == 4 ? -1 : 1)));
            if (moved == cursor)
                return super.dispatchByte(type, code);
            cursor = moved;
            return true;
        }
        if (code == 35) {
            resetStart(this);
            if (!numeric)
                mode = (mode + 1) % 3;
            return true;
        }
        if (code == 42) {
            resetStart(this);
            if (cursor > 0) {
                // This removes the character before the cursor; with the cursor at 0 nothing
                // changes.
                name = name.substring(0, cursor - 1) + name.substring(cursor);
                cursor--;
                invalidate();
            }
            return true;
        }
        // Only the digit keys 48-57 type. Every other key is passed on.
        if (code < 48 || code > 57)
            return super.dispatchByte(type, code);
        typeKey(code - 48);
        return true;
    }

    /**
     * A tap of the pending key within the timeout replaces the letter before the cursor with the
     * key's next letter; any other tap commits it and inserts a new one.
     */
    private void typeKey(int key) {
        String letters = KEY_LETTERS[key];
        // Digit mode never repeats: each tap inserts a new digit.
        boolean again = start != 0 && key == lastKey && mode != 2;
        if (again) {
            // The count wraps over the key's letters. For key 2, "abc2", taps give a, b, c, 2, a.
            tapCount = (tapCount + 1) % letters.length();
            // The pending letter sits just before the cursor, because every cursor move or delete
            // commits it first.
            name = name.substring(0, cursor - 1) + name.substring(cursor);
            cursor--;
        } else {
            // The length limit is checked only for a new letter; a repeated tap replaces one, so
            // the length stays the same.
            if (name.length() >= maxLength) {
                resetStart(this);
                return;
            }
            tapCount = 0;
        }
        char c = mode == 2 ? (char) ('0' + key) : letters.charAt(tapCount);
        // Upper case changes only letters; punctuation and the key's digit stay as they are.
        if (mode == 1)
            c = Character.toUpperCase(c);
        name = name.substring(0, cursor) + c + name.substring(cursor);
        cursor++;
        invalidate();
        if (mode == 2) {
            resetStart(this);
        } else {
            // Only one TimeoutHandler is scheduled per run of taps; later taps just refresh the
            // start time it checks.
            if (start == 0)
                TaskScheduler.main.schedule(new TimeoutHandler(this), 0);
            lastKey = key;
            start = System.currentTimeMillis();
        }
    }

    public final LayoutNode computeSize(int width) {
        if (!isCacheStale(width))
            return getScratchSize();
        LayoutNode size = super.computeSize(width);
        LayoutNode minSize = getMinSize();
        Font font = getFont();
        // The width grows by however much the drawn label plus 2 for the cursor bar exceeds the
        // minimum. A password is measured by its asterisks.
        size.width += Math.max(minSize.width, font.stringWidth(getLabel()) + 2) - minSize.width;
        size.height += Math.max(minSize.height, font.getHeight()) - minSize.height;
        return size;
    }

    public final Layout getLayout() {
        return null;
    }

    public final Component addChild(Component child) {
        return null;
    }

    /**
     * Draws the text inside the insets, scrolled left when the cursor would leave the box, and a
     * cursor bar while focused.
     */
    protected final void paintChildren(Graphics g) {
        Insets insets = getInsets();
        Font font = getFont();
        String label = getLabel();
        int inner = getWidth2() - insets.left - insets.right;
        int cursorX = font.substringWidth(label, 0, cursor);
        // This scrolls so the cursor bar stays inside. For example, a cursor at 50 in a 40-pixel
        // box shifts the text 12 pixels left.
        int shift = cursorX + 2 > inner ? cursorX + 2 - inner : 0;
        int x = insets.left - shift;
        // The text is centred vertically between the top and bottom insets.
        int y = insets.top + (getHeight2() - insets.top - insets.bottom - font.getHeight()) / 2;
        Color color = getColor();
        g.setColor(color != null ? color.getValue() : 0);
        g.setFont(font);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        if (focused)
            g.fillRect(x + cursorX, y, 1, font.getHeight());
    }

    static long getStart(TextInput input) {
        return input.start;
    }

    /**
     * Commits the pending letter: the next tap starts a new one.
     */
    static void resetStart(TextInput input) {
        input.start = 0;
        input.lastKey = -1;
    }

    /** A list row copied from its template keeps a field (kind, limit, text and its bound rules). */
    public final Component copy(DataProvider provider) {
        TextInput copy = new TextInput();
        copy.password = password;
        copy.numeric = numeric;
        copy.mode = mode;
        copy.maxLength = maxLength;
        copy.setName(name);
        copy.visible = visible;
        copy.setText(getText());
        if (getStyleRules() != null) {
            copy.setStyleRules(getStyleRules().copy());
        }
        copy.setStyleClasses(getStyleClasses());
        if (getHandler() != null) {
            copy.setHandler(provider);
            if (hasActions()) {
                // The bound rules are rebuilt for the copy by walking the list through next,
                // size() times.
                TemplateRule rule = (TemplateRule) templateRules.getFirst();
                copy.templateRules = new RecordList();
                for (int i = templateRules.size(); i > 0; --i) {
                    copy.templateRules.add(new TemplateRule(copy, rule.index, rule.argNames, rule.expression));
                    rule = rule.next;
                }
            }
            provider.addListener(copy);
        }
        return copy;
    }
}
