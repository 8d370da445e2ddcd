package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parser of the GCSS style text and of attribute values.
 * <p>
 * A style sheet (.gcss, plain text) is a list of rules {@code selectors { name: value; ... }}.
 * Selectors are separated by commas; a selector is one or more steps separated by white space,
 * each a ResourcePath {@code type#id.class:state:state} (type = MarkupStreamReader widget type
 * name), the last step matching the component itself and each earlier one some ancestor.
 * Comments are {@code /* ... *}{@code /}. An inline style (attribute 3) is only the declarations
 * {@code name: value; ...} and becomes one rule keyed by the owner's type name.
 * Values are kept as text; Game resolves them through parseValue when the property is first
 * read. The rules of the loaded sheets are kept here and handed out by findRules.
 */
public final class StyleParser {
    private StyleParser() {
    }

    /**
     * @param ownerTypeName the selector for an inline style (no braces in the text)
     * @param style inline declarations or a whole style sheet
     * @return one ParameterList per selector, in source order
     */
    public static ParameterList[] parse(String ownerTypeName, String style) {
        Vector rules = new Vector();
        String text = stripComments(style);
        int open = text.indexOf('{');
        // With no '{' the whole text is one inline rule; a null owner type gives a path of "".
        if (open < 0) {
            rules.addElement(declarations(new ResourcePath(ownerTypeName != null ? ownerTypeName : ""), text));
        } else {
            int pos = 0;
            while (open >= 0) {
                // A missing '}' makes the rest of the text the body.
                int close = text.indexOf('}', open);
                if (close < 0)
                    close = text.length();
                String body = text.substring(open + 1, close);
                // The selector list runs from the previous '}' to this '{'; "a, b { ... }" gives
                // two rules, each with its own parsed copy of the declarations.
                String[] selectors = StringUtil.split(text.substring(pos, open), ',');
                for (int i = 0; i < selectors.length; ++i) {
                    ResourcePath key = selector(selectors[i]);
                    // A blank selector, such as one after a trailing comma, gives null and adds no
                    // rule.
                    if (key != null)
                        rules.addElement(declarations(key, body));
                }
                pos = close + 1;
                // Parsing stops when nothing follows the last '}'.
                open = pos < text.length() ? text.indexOf('{', pos) : -1;
            }
        }
        ParameterList[] result = new ParameterList[rules.size()];
        rules.copyInto(result);
        return result;
    }

    private static String stripComments(String text) {
        int start = text.indexOf("/*");
        if (start < 0)
            return text;
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (start >= 0) {
            sb.append(text.substring(pos, start));
            // An unclosed comment removes the rest of the text.
            int end = text.indexOf("*/", start + 2);
            pos = end < 0 ? text.length() : end + 2;
            start = text.indexOf("/*", pos);
        }
        return sb.append(text.substring(pos)).toString();
    }

    /**
     * "page list item" gives the path for item whose parent chain is list, then page.
     */
    private static ResourcePath selector(String text) {
        ResourcePath last = null;
        int i = 0, n = text.length();
        while (i < n) {
            // Any character up to ' ', such as a tab or newline, separates steps.
            while (i < n && text.charAt(i) <= ' ')
                i++;
            int start = i;
            while (i < n && text.charAt(i) > ' ')
                i++;
            if (start == i)
                break;
            ResourcePath step = new ResourcePath(text.substring(start, i));
            // Each step's parent is the step to its left, so the returned path is the rightmost
            // step.
            step.parent = last;
            last = step;
        }
        return last;
    }

    private static ParameterList declarations(ResourcePath key, String body) {
        ParameterList rule = new ParameterList(key);
        String[] decls = StringUtil.split(body, ';');
        for (int i = 0; i < decls.length; ++i) {
            int colon = decls[i].indexOf(':');
            // A declaration needs a name before its first colon, and later colons stay in the
            // value: "a: b:c" gives name a and value "b:c".
            if (colon > 0) {
                String name = decls[i].substring(0, colon).trim();
                String value = decls[i].substring(colon + 1).trim();
                if (name.length() > 0)
                    rule.putParam(new Parameter(name, value));
            }
        }
        return rule;
    }

    /**
     * Decimal, or hexadecimal after "0x" or "#"; a leading '-' negates.
     */
    public static int parseInt(String value) {
        value = value.trim();
        // The sign is removed before the prefix check, so "-0x10" gives -16.
        boolean negative = value.startsWith("-");
        if (negative)
            value = value.substring(1);
        int result;
        // Hex is parsed as a long and then cast, so 8 digits wrap: 0xFF000000 gives -16777216
        // instead of failing.
        if (value.startsWith("0x") || value.startsWith("0X"))
            result = (int) Long.parseLong(value.substring(2), 16);
        else if (value.startsWith("#"))
            result = (int) Long.parseLong(value.substring(1), 16);
        else
            result = Integer.parseInt(value);
        return negative ? -result : result;
    }

    /**
     * Splits the value at sep and parses each piece with parseInt, multiplied by factor; empty
     * pieces are skipped.
     */
    public static int[] parseIntArray(String value, int factor, String sep) {
        String[] parts = StringUtil.split(value, sep);
        int count = 0;
        int[] values = new int[parts.length];
        // Blank pieces are skipped: "1,,2" with factor 10 gives {10, 20}.
        for (int i = 0; i < parts.length; ++i)
            if (parts[i].trim().length() > 0)
                values[count++] = parseInt(parts[i]) * factor;
        // When nothing was skipped, the work array itself is returned.
        if (count == values.length)
            return values;
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Each name's index is its Sprite transform value, from TRANS_NONE 0 to TRANS_MIRROR_ROT90 7.
     */
    private static final String[] TRANSFORMS = { "none", "mirror_rot180", "mirror", "rot180", "mirror_rot270", "rot90", "rot270", "mirror_rot90" };

    /**
     * A Sprite transform: its number 0-7 or its name as in Sprite.TRANS_xxx without the prefix
     * (none, rot90, mirror, mirror_rot270, ...), case ignored.
     */
    public static int parseTransform(String value) {
        value = value.trim().toLowerCase();
        for (int i = 0; i < TRANSFORMS.length; ++i)
            if (TRANSFORMS[i].equals(value))
                return i;
        // A value that is neither a name nor a number throws NumberFormatException.
        return parseInt(value);
    }

    /** rules of all loaded style sheets, most specific (then latest) first */
    private static final Vector sheetRules = new Vector();

    /**
     * Adds the rules of a style sheet whose body is UTF-8 text (a GCSS record).
     */
    public static void loadSheet(DataInputStream in) {
        try {
            // The body is exactly the bytes available() reports.
            byte[] text = new byte[in.available()];
            in.readFully(text);
            ParameterList[] rules = parse(null, new String(text, "UTF-8"));
            for (int i = 0; i < rules.length; ++i) {
                int weight = specificity(rules[i].getKey());
                int at = 0;
                // A rule goes after every rule of higher weight and before those of equal weight,
                // so among equals the later loaded, or later in its sheet, comes first.
                while (at < sheetRules.size() && specificity(((ParameterList) sheetRules.elementAt(at)).getKey()) > weight)
                    at++;
                sheetRules.insertElementAt(rules[i], at);
            }
        } catch (IOException e) {
            DebugConsole.logWarning("style sheet", e);
        }
    }

    /**
     * Ids count 100, classes and states 10, types 1, summed over the selector steps.
     */
    private static int specificity(ResourcePath p) {
        int weight = 0;
        for (; p != null; p = p.parent) {
            // "page item#ok.big" weighs 1 for page plus 1 + 100 + 10 for item, 112 in all.
            weight += (p.hasMember() ? 100 : 0) + (p.hasSuffix() ? 10 : 0) + (p.hasOwner() ? 1 : 0);
            // Each state adds 10: "button:focus" weighs 11.
            if (p.hasArguments())
                weight += 10 * p.getArguments().length;
        }
        return weight;
    }

    /**
     * The rules that may apply to c, in precedence order: its own inline rule, then the sheet
     * rules whose last step names c's type (or kind), id and class. States and ancestor steps are
     * checked by Component.lookupProperty, as they can change without a refresh.
     */
    public static Vector findRules(Component c) {
        Vector result = new Vector();
        // The inline rule comes ahead of every sheet rule, whatever its weight.
        if (c.getStyleRules() != null)
            result.addElement(c.getStyleRules());
        String type = MarkupStreamReader.widgetTypeNames[c.getType()];
        String kind = MarkupStreamReader.widgetTypeNames[c.getKind()];
        String[] classes = c.getStyleClasses();
        for (int i = 0; i < sheetRules.size(); ++i) {
            ParameterList rule = (ParameterList) sheetRules.elementAt(i);
            ResourcePath p = rule.getKey();
            // A rule without a type matches every type; one with a type matches c's type or kind.
            if (p.hasOwner() && !p.getOwner().equals(type) && !p.getOwner().equals(kind))
                continue;
            // The id is compared with c.getText().
            if (p.hasMember() && !p.getMember().equals(c.getText()))
                continue;
            if (p.hasSuffix()) {
                // A rule that names a class is skipped for a component without classes.
                int k = classes == null ? -1 : classes.length - 1;
                while (k >= 0 && !p.getSuffix().equals(classes[k]))
                    k--;
                if (k < 0)
                    continue;
            }
            result.addElement(rule);
        }
        return result;
    }

    /**
     * Turns the text of a style property into the object its getter expects:
     * <ul>
     * <li>layout: box | hbox | vbox [(align)], border, flow [(align)], grid(columns,rows), stack, cells</li>
     * <li>layout-data: sld(align,w,h[,x,y]) (CellConstraints; hints 0..1 are fractions, above 1
     * pixels, -1 the preferred size), north|south|east|west|center, al(align), alpha(n)</li>
     * <li>margin, border, padding: 1 to 4 numbers in CSS order (top right bottom left)</li>
     * <li>size, min-size, max-size: width height; gap, span, weight: two numbers</li>
     * <li>color, bg-color, grayed-color, border-sizscolor: #rrggbb, 0xrrggbb, a decimal or a
     * name (black white red green blue); border-color: 1 to 4 colours, none for a side</li>
     * <li>bg-image, border-image: image names separated by commas (none for an empty slot);
     * bg-align, border-align: alignments separated by commas; bg-repeat: repeat | no-repeat |
     * repeat-x | repeat-y | countX countY, separated by commas</li>
     * <li>align: an Alignment constant name in lower case with '-' (center, top, left, fill,
     * expand-x, ...)</li>
     * <li>border-stroke: solid | dotted; paten: image [charset] (an ImageFontText)</li>
     * <li>anything else (flash) stays text</li>
     * </ul>
     */
    public static Object parseValue(String name, String value) {
        value = value.trim();
        if ("layout".equals(name))
            return parseLayout(value);
        if ("layout-data".equals(name))
            return parseLayoutData(value);
        if ("margin".equals(name) || "border".equals(name) || "padding".equals(name)) {
            int[] v = numbers(value);
            if (v.length == 0)
                return new Insets();
            // Missing sides follow the CSS shorthand: "2 4" gives 2, 4, 2, 4, and "1 2 3" gives a
            // left equal to the right, 2.
            int top = v[0], right = v.length > 1 ? v[1] : top, bottom = v.length > 2 ? v[2] : top;
            return new Insets(top, right, bottom, v.length > 3 ? v[3] : right);
        }
        if ("size".equals(name) || "min-size".equals(name) || "max-size".equals(name)) {
            int[] v = numbers(value);
            LayoutNode size = new LayoutNode();
            // A single number gives both sides: "20" is 20 by 20.
            size.width = v[0];
            size.height = v.length > 1 ? v[1] : v[0];
            return size;
        }
        if ("gap".equals(name) || "span".equals(name) || "weight".equals(name)) {
            int[] v = numbers(value);
            // As with size, one number is used for both values.
            int second = v.length > 1 ? v[1] : v[0];
            if ("gap".equals(name))
                return new Spacing(v[0], second);
            if ("span".equals(name))
                return new Dimension(v[0], second);
            return new Size(v[0], second);
        }
        if ("color".equals(name) || "bg-color".equals(name) || "grayed-color".equals(name) || "border-sizscolor".equals(name))
            return parseColor(value);
        if ("border-color".equals(name)) {
            String[] v = words(value);
            // 1 colour sets all sides; 2 set top and bottom, then right and left; with 3, left
            // takes the second; "none" leaves that side null.
            Color[] colors = new Color[4];
            for (int i = 0; i < 4; ++i)
                colors[i] = parseColor(v[v.length == 1 ? 0 : v.length == 2 ? i % 2 : v.length == 3 && i == 3 ? 1 : i]);
            return colors;
        }
        if ("bg-image".equals(name) || "border-image".equals(name)) {
            // Split at commas only, so each slot's index matches the same slot in bg-align and
            // bg-repeat.
            String[] v = StringUtil.split(value, ',');
            Image[] images = new Image[v.length];
            for (int i = 0; i < v.length; ++i)
                if (!"none".equals(v[i].trim()))
                    images[i] = ModelCache.INSTANCE.getImage(v[i].trim());
            return images;
        }
        if ("bg-align".equals(name) || "border-align".equals(name)) {
            String[] v = StringUtil.split(value, ',');
            Alignment[] aligns = new Alignment[v.length];
            for (int i = 0; i < v.length; ++i)
                aligns[i] = parseAlignment(v[i]);
            return aligns;
        }
        if ("bg-repeat".equals(name)) {
            String[] v = StringUtil.split(value, ',');
            Repeat[] repeats = new Repeat[v.length];
            for (int i = 0; i < v.length; ++i) {
                String r = v[i].trim();
                Repeat repeat = repeats[i] = new Repeat();
                // 1 limits that axis to one copy, and 0 leaves it unlimited; repeat-x keeps countX
                // 0.
                if ("no-repeat".equals(r)) {
                    repeat.countX = repeat.countY = 1;
                } else if ("repeat-x".equals(r)) {
                    repeat.countY = 1;
                } else if ("repeat-y".equals(r)) {
                    repeat.countX = 1;
                } else if (!"repeat".equals(r)) {
                    // "3 2" gives countX 3 and countY 2, while "3" alone gives 3 and 3.
                    int[] n = numbers(r);
                    repeat.countX = n[0];
                    repeat.countY = n.length > 1 ? n[1] : n[0];
                }
            }
            return repeats;
        }
        if ("align".equals(name))
            return parseAlignment(value);
        // Any value other than dotted draws solid.
        if ("border-stroke".equals(name))
            return new Integer("dotted".equals(value) ? Graphics.DOTTED : Graphics.SOLID);
        if ("paten".equals(name)) {
            String[] v = words(value);
            ImageFontText pattern = new ImageFontText();
            pattern.setAttribute(4, v[0]);
            if (v.length > 1)
                pattern.setAttribute(56, v[1]);
            return pattern;
        }
        // Unknown names keep the trimmed text.
        return value;
    }

    private static Layout parseLayout(String value) {
        String[] args = arguments(value);
        String kind = args[0];
        // Without an argument the alignment is CENTER; box and hbox are the same horizontal box.
        Alignment align = args.length > 1 ? parseAlignment(args[1]) : Alignment.CENTER;
        if ("box".equals(kind) || "hbox".equals(kind))
            return new BoxLayout(true, align);
        if ("vbox".equals(kind))
            return new BoxLayout(false, align);
        if ("border".equals(kind))
            return BorderLayout.INSTANCE;
        // Without an argument, flow keeps FlowLayout's own default alignment.
        if ("flow".equals(kind))
            return args.length > 1 ? new FlowLayout(align) : new FlowLayout();
        // Both columns and rows are needed; "grid(3)" falls back to GridLayout.DEFAULT.
        if ("grid".equals(kind))
            return args.length > 2 ? new GridLayout(parseInt(args[1]), parseInt(args[2])) : GridLayout.DEFAULT;
        if ("stack".equals(kind))
            return BoxLayout2.INSTANCE;
        if ("cells".equals(kind))
            return GridLayout2.INSTANCE;
        return null;
    }

    private static LayoutData parseLayoutData(String value) {
        String[] args = arguments(value);
        String kind = args[0];
        if ("sld".equals(kind)) {
            // The width and height hints go through Ints.parse, not parseInt.
            CellConstraints c = new CellConstraints(parseAlignment(args[1]), Ints.parse(args[2]), Ints.parse(args[3]));
            // Offsets apply only when both are given; "sld(center,1,-1,4)" ignores the 4.
            if (args.length > 5) {
                c.offsetX = parseInt(args[4]);
                c.offsetY = parseInt(args[5]);
            }
            return c;
        }
        if ("al".equals(kind))
            return new AlignmentData(parseAlignment(args[1]));
        if ("alpha".equals(kind))
            return new AlphaEffect(parseInt(args[1]));
        if ("north".equals(kind))
            return BorderConstraint.NORTH;
        if ("south".equals(kind))
            return BorderConstraint.SOUTH;
        if ("east".equals(kind))
            return BorderConstraint.EAST;
        if ("west".equals(kind))
            return BorderConstraint.WEST;
        if ("center".equals(kind))
            return BorderConstraint.CENTER;
        return null;
    }

    /**
     * ALIGN_NAMES and ALIGNS are parallel: a name maps to the alignment at the same index.
     */
    private static final String[] ALIGN_NAMES = { "center", "top", "bottom", "left", "fill", "right", "top-left", "left-align",
        "right-align", "expand-x", "expand-y", "expand-xy", "expand-all", "bottom-align", "bottom-fill" };
    private static final Alignment[] ALIGNS = { Alignment.CENTER, Alignment.TOP, Alignment.BOTTOM, Alignment.LEFT, Alignment.FILL,
        Alignment.RIGHT, Alignment.TOP_LEFT, Alignment.LEFT_ALIGN, Alignment.RIGHT_ALIGN, Alignment.EXPAND_X, Alignment.EXPAND_Y,
        Alignment.EXPAND_XY, Alignment.EXPAND_ALL, Alignment.BOTTOM_ALIGN, Alignment.BOTTOM_FILL };

    /**
     * An Alignment by name; "none" (or an unknown name) gives null.
     */
    public static Alignment parseAlignment(String value) {
        value = value.trim();
        for (int i = 0; i < ALIGN_NAMES.length; ++i)
            if (ALIGN_NAMES[i].equals(value))
                return ALIGNS[i];
        // Matching is exact and case-sensitive, so "Center" also gives null.
        return null;
    }

    public static Color parseColor(String value) {
        value = value.trim();
        if ("none".equals(value))
            return null;
        if ("black".equals(value))
            return Color.BLACK;
        if ("white".equals(value))
            return Color.WHITE;
        if ("red".equals(value))
            return Color.RED;
        if ("green".equals(value))
            return Color.GREEN;
        if ("blue".equals(value))
            return Color.BLUE;
        // Names are case-sensitive; anything else is a number, and "#ff0000" gives 0xFF0000.
        return new Color(parseInt(value));
    }

    /** "f(a, b)" gives f, a, b; a plain word gives just the word. */
    private static String[] arguments(String value) {
        int open = value.indexOf('(');
        if (open < 0)
            return new String[] { value };
        // The last ')' closes the list, so "f(a, g(b))" gives f, a and "g(b)"; with no ')', the
        // rest of the text is taken.
        int close = value.lastIndexOf(')');
        String[] args = StringUtil.split(value.substring(open + 1, close < 0 ? value.length() : close), ',');
        String[] result = new String[args.length + 1];
        result[0] = value.substring(0, open).trim();
        for (int i = 0; i < args.length; ++i)
            result[i + 1] = args[i].trim();
        return result;
    }

    /** The pieces of value separated by spaces or commas. */
    private static String[] words(String value) {
        Vector v = new Vector();
        int i = 0, n = value.length();
        // Runs of spaces and commas count as one break, so "1,, 2" gives two words.
        while (i < n) {
            while (i < n && (value.charAt(i) <= ' ' || value.charAt(i) == ','))
                i++;
            int start = i;
            while (i < n && value.charAt(i) > ' ' && value.charAt(i) != ',')
                i++;
            if (start < i)
                v.addElement(value.substring(start, i));
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    private static int[] numbers(String value) {
        String[] w = words(value);
        int[] result = new int[w.length];
        for (int i = 0; i < w.length; ++i)
            result[i] = parseInt(w[i]);
        return result;
    }
}
