package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds component trees from the body of a BXML record (big-endian, as written by
 * tools/bxml.py):
 * <pre>
 * element := u1 type ; u1 attrCount ; attrCount x attr ; u2 childCount ; childCount x element
 * attr    := u1 id ; u1 kind ; value
 *   kind 0: UTF text            -> setAttribute(id, text); id 255 sets the style classes
 *                                  (names separated by spaces)
 *   kind 1: s4 n ; n bytes      -> setAttributeBytes(id, bytes) (e.g. 37, a list row template,
 *                                  itself one element)
 *   kind 2: u1 n ; n x UTF name ; UTF expression
 *                               -> addAction(id, names, expression): a data binding, see
 *                                  Component.TemplateRule
 * </pre>
 * type is the widget type code (widgetTypeNames). A child whose type the parent hands out
 * through childAt(type) (a soft key, a scroll bar, ...) configures that existing part; any other
 * child is created and added with addChild once its own attributes and children are read.
 * Components with bindings are registered with the given data provider, which fills them in;
 * the root always gets it as its handler (the document's data).
 */
public final class MarkupStreamReader {
    /** Widget type code to type name, the "type" part of style selectors. */
    public static final String[] widgetTypeNames = {
        "widget", "br", "container", "link", "check", "w5", "desktop", "actions", "list", "item",
        "popup", "image", "choice", "choices", "text", "textblock", "input", "imgtext", "box", "boxfocus",
        "document", "body", "scrollpane", "cursor", "slider", "fill", "scrollbar", "knob", "nested", "view",
        "screen", "menubar", "buttonbar", "leftkey", "rightkey", "w35", "scroll", "content", "bar", "upmark",
        "downmark", "page", "w42", "w43", "menuarea", "softleft", "softright", "menu", "menuview", "w49",
        "menuoverlay", "anim", "world",
    };

    /** attribute id of the style classes (kind 0) */
    public static final int CLASS_ATTRIBUTE = 255;

    private MarkupStreamReader() {
    }

    /**
     * Reads one element (a whole document, page or list row) with its subtree.
     */
    public static Component read(InputStream in, DataProvider data) {
        try {
            Component root = readElement(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in), null, data);
            // A handler already set on the root is kept; the provider is set only when none is.
            if (data != null && root.getHandler() == null)
                root.setHandler(data);
            return root;
        } catch (IOException e) {
            // A truncated or malformed record surfaces as an unchecked exception.
            throw new IllegalArgumentException("bxml: " + e);
        }
    }

    public static Component read(byte[] body, DataProvider data) {
        return read(new ByteArrayInputStream(body), data);
    }

    /**
     * A new component of the given widget type; types that only name parts of other widgets give
     * a plain Component.
     */
    public static Component create(int type) {
        switch (type) {
            case 2: return new Container();
            case 3: return new Container(3);
            case 4: return new ToggleControl();
            case 6: return new RootContainer();
            case 7: return new ActionPanel();
            case 8: return new ListContainer();
            case 9: return new ListItem();
            case 10: return new DismissableWidget();
            case 11: return new ImageWidget();
            case 12: return new ChoiceItem();
            case 13: return new ChoiceGroup();
            case 14: return new TextNode();
            case 15: return new TextBlock();
            case 16: return new TextInput();
            case 17: return new ImageFontText();
            case 18: return new Box();
            case 20: return new DocumentView();
            case 24: return new SliderItem();
            case 26: return new ScrollPanel();
            case 28: return new NestedContainer();
            case 30: return new RootScreen();
            case 36: return new ScrollContainer();
            case 41: return new PageView();
            case 47: return new MainScreen();
            case 51: return new AnimatedWidget();
            case 52: return new World();
            // Types not listed still produce a component that keeps its type code.
            default: return new Component(type);
        }
    }

    private static Component readElement(DataInputStream in, Component parent, DataProvider data) throws IOException {
        int type = in.readUnsignedByte();
        // The parent may hand out an existing part for this type. The root has no parent, so it is
        // always created new.
        Component c = parent != null ? parent.childAt(type) : null;
        // A part already belongs to its parent and is never added again.
        boolean part = c != null;
        if (!part)
            c = create(type);
        int attrCount = in.readUnsignedByte();
        for (int i = 0; i < attrCount; ++i) {
            int id = in.readUnsignedByte();
            switch (in.readUnsignedByte()) {
                case 0:
                    String value = in.readUTF();
                    if (id == CLASS_ATTRIBUTE)
                        c.setStyleClasses(StringUtil.split(value, ' '));
                    else
                        c.setAttribute(id, value);
                    break;
                case 1:
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    c.setAttributeBytes(id, bytes);
                    break;
                case 2:
                    // The count is one unsigned byte, so a binding names at most 255 values.
                    String[] names = new String[in.readUnsignedByte()];
                    for (int k = 0; k < names.length; ++k)
                        names[k] = in.readUTF();
                    c.addAction(id, names, in.readUTF());
                    break;
                default:
                    // An unknown kind aborts the read, because its value length is unknown and the
                    // rest cannot be skipped.
                    throw new IOException("bxml attribute kind");
            }
        }
        // Unsigned two bytes, so an element has at most 65535 children.
        int childCount = in.readUnsignedShort();
        // Children are read depth-first, each fully built before it is added to this component.
        for (int i = 0; i < childCount; ++i)
            readElement(in, c, data);
        // Registration runs bottom-up: a child with bindings is registered before its parent.
        if (data != null && c.hasActions())
            data.addListener(c);
        // The component is added only after its whole subtree and its registration are done.
        if (parent != null && !part)
            parent.addChild(c);
        return c;
    }
}
