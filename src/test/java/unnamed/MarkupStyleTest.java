/*
 * Tests the style-sheet parser, the binary markup reader, data-bound rules and the markup event
 * parser, each fed small inline inputs. The bxml helper pipes XML through a Python encoder in a
 * child process, and MarkupStreamReader.read turns the bytes it returns into a component tree
 * bound to a DataProvider. The tests then inspect that tree, or change provider values and check
 * that bound properties follow. loadSheet puts sheet text into StyleParser's static rules, which
 * findRules later reads, so a test that loads a sheet affects what later lookups return.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Style sheets (StyleParser), BXML documents built by tools/bxml.py (MarkupStreamReader) and data
 * bindings (Component.TemplateRule).
 */
public class MarkupStyleTest {

    /** Runs tools/bxml.py on the XML source and returns the BXML body. */
    private static byte[] bxml(String xml) throws Exception {
        // The tool path is relative to the working directory, with the parent directory as
        // fallback, so the test works when run from either level.
        File tool = new File("tools/bxml.py");
        if (!tool.exists())
            tool = new File("../tools/bxml.py");
        // With -c, the first extra argument becomes sys.argv[1], so the tool's directory reaches
        // the script there and is put on sys.path before the import. The script writes the encoded
        // result to stdout as raw bytes.
        Process p = new ProcessBuilder("python3", "-c",
                "import sys; sys.path.insert(0, sys.argv[1]); import bxml; "
                        + "sys.stdout.buffer.write(bxml.encode(sys.stdin.buffer.read().decode('utf-8')))",
                tool.getAbsoluteFile().getParent()).start();
        OutputStream in = p.getOutputStream();
        in.write(xml.getBytes("UTF-8"));
        // Closing the child's stdin ends its input; without it, the child's read() would block and
        // so would this test.
        in.close();
        InputStream out = p.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, so the loop stops on any count that is not positive.
        for (int n; (n = out.read(buf)) > 0;)
            body.write(buf, 0, n);
        // The body is read to the end before waitFor, so the child cannot stall on a full output
        // pipe. Any non-zero exit fails the test with this message.
        assertEquals("bxml.py failed", 0, p.waitFor());
        return body.toByteArray();
    }

    /**
     * StyleParser.loadSheet takes a DataInputStream, so the text is wrapped as UTF-8 bytes first.
     */
    private static void loadSheet(String text) throws Exception {
        StyleParser.loadSheet(new DataInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void sheetRulesHaveSelectorChainsAndDeclarations() {
        // A null owner parses a full sheet, and the leading comment is skipped. For "page
        // list#opts.big:hover", the type goes to owner, #id to member, .class to suffix, :pseudo
        // to the first argument and the ancestor "page" to parent. The comma group yields two
        // rules and item a third, three in all.
        ParameterList[] rules = StyleParser.parse(null,
                "/* start */ page list#opts.big:hover, text { color: #ff0000; padding: 1 2 } item{gap:3 4;}");
        assertEquals(3, rules.length);
        ResourcePath key = rules[0].getKey();
        assertEquals("list", key.getOwner());
        assertEquals("opts", key.getMember());
        assertEquals("big", key.getSuffix());
        assertEquals("hover", key.getArguments()[0]);
        assertEquals("page", key.parent.getOwner());
        assertNull(key.parent.parent);
        // the second selector of the group gets its own copy of the declarations
        assertEquals("text", rules[1].getKey().getOwner());
        assertNotNull(rules[1].findParam("padding"));
        assertNotNull(rules[0].findParam("color"));
        assertNotNull(rules[2].findParam("gap"));
        // Declarations stay with their own rule: item has gap but not the group's color.
        assertNull(rules[2].findParam("color"));
    }

    @Test
    public void inlineStyleIsOneRuleForTheOwnerType() {
        // Given an owner type, the text is read as bare declarations, giving exactly one rule
        // keyed by that type. Spaces around the colon are allowed.
        ParameterList[] rules = StyleParser.parse("text", "color:#00ff00; bg-color : blue");
        assertEquals(1, rules.length);
        assertEquals("text", rules[0].getKey().getOwner());
        assertNotNull(rules[0].findParam("bg-color"));
    }

    @Test
    public void findRulesFiltersByTypeIdAndClassAndOrdersBySpecificity() throws Exception {
        // Of the six sheet rules, list and textblock#other are the ones that must not be returned
        // for t.
        loadSheet("textblock { color: 1 } textblock#mt1 { color: 2 } textblock.mtc { color: 3 } box textblock { color: 4 }"
                + " list { color: 5 } textblock#other { color: 6 }");
        TextBlock t = new TextBlock();
        // The text doubles as the id that #mt1 matches.
        t.setText("mt1");
        t.setStyleClasses(new String[] { "mtc" });
        t.setStyle("color: 7");
        Vector rules = StyleParser.findRules(t);
        // own inline rule first, then id (100), class (10), descendant (2), type (1)
        assertEquals(5, rules.size());
        // The inline rule is the component's own ParameterList, checked by identity.
        assertSame(t.getStyleRules(), rules.elementAt(0));
        assertEquals("mt1", ((ParameterList) rules.elementAt(1)).getKey().getMember());
        assertEquals("mtc", ((ParameterList) rules.elementAt(2)).getKey().getSuffix());
        assertEquals("box", ((ParameterList) rules.elementAt(3)).getKey().parent.getOwner());
        assertNull(((ParameterList) rules.elementAt(4)).getKey().parent);
    }

    @Test
    public void valuesBecomeTheObjectsTheGettersCast() {
        // Two values expand like CSS shorthand: top and bottom take 1, right and left take 2.
        Insets pad = (Insets) StyleParser.parseValue("padding", "1 2");
        assertEquals(1, pad.top);
        assertEquals(2, pad.right);
        assertEquals(1, pad.bottom);
        assertEquals(2, pad.left);
        assertEquals(0xff8000, ((Color) StyleParser.parseValue("color", "#ff8000")).getValue());
        // In "sld(none,.7,-1)", none gives a null alignment, .7 gets the same fixed-point value as
        // Ints.parse("0.7"), and -1 stays negative.
        CellConstraints c = (CellConstraints) StyleParser.parseValue("layout-data", "sld(none,.7,-1)");
        assertNull(c.alignment);
        assertEquals(Ints.parse("0.7"), c.widthHint);
        assertTrue(c.heightHint < 0);
        assertSame(BorderConstraint.SOUTH, StyleParser.parseValue("layout-data", "south"));
        assertSame(Alignment.LEFT_ALIGN, StyleParser.parseValue("align", "left-align"));
        // Two colours repeat across four sides: 0 and 2 take the first, 1 and 3 the second, and
        // "none" becomes null.
        Color[] sides = (Color[]) StyleParser.parseValue("border-color", "#000001 none");
        assertEquals(1, sides[0].getValue());
        assertNull(sides[1]);
        assertEquals(1, sides[2].getValue());
        assertNull(sides[3]);
        // A property with no typed parser comes back as the trimmed string.
        assertEquals("3", StyleParser.parseValue("flash", " 3 "));
        assertEquals(5, StyleParser.parseTransform("rot90"));
        // The sign may come before the hex prefix: -0x10 gives -16.
        assertEquals(-16, StyleParser.parseInt("-0x10"));
        // The empty field between two commas is dropped, so "0, 1,,2" gives three values.
        int[] frames = StyleParser.parseIntArray("0, 1,,2", 1, ",");
        assertEquals(3, frames.length);
        assertEquals(2, frames[2]);
    }

    @Test
    public void documentIsBuiltByTypeCodeAttributeAndBinding() throws Exception {
        // An attribute written as {key} becomes a binding to that key in the DataProvider passed
        // to read.
        byte[] body = bxml("<screen id='rsld' cache='cache'>"
                + "<container id='conr' class='bar dark'>"
                + "<slider id='load' level='{_prgrP}'><fill style='bg-color: red'/></slider>"
                + "<text id='fei' value='{fei}'/>"
                + "</container></screen>");
        DataProvider data = new DataProvider();
        data.setValue("fei", "loading");
        Component root = MarkupStreamReader.read(body, data);

        assertTrue(root instanceof RootScreen);
        assertEquals("rsld", root.getText());
        assertEquals("cache", root.getAttribute(65));
        assertSame(data, root.getHandler());
        Component conr = root.findByText("conr");
        assertTrue(conr instanceof Container);
        assertEquals("dark", conr.getStyleClasses()[1]);
        SliderItem load = (SliderItem) conr.findByText("load");
        // <fill> configured the slider's own part instead of adding a new child
        Component fill = load.childAt(25);
        assertSame(fill, load.getFirstChild());
        assertNull(fill.nextSibling);
        assertNotNull(fill.getStyleRules().findParam("bg-color"));
        // bound components are registered with the data and filled in at once
        assertSame(data, load.getHandler());
        TextNode fei = (TextNode) conr.findByText("fei");
        assertEquals("loading", fei.getName());
        // _prgrP has no value yet, so the bound level is zero in Ints text form.
        assertEquals(Ints.toText(0), load.getAttribute(12));
    }

    @Test
    public void ruleFiresWhenABoundValueChanges() throws Exception {
        byte[] body = bxml("<page cache='nocache'><text id='v' value='version {_versP} ({_name})'/>"
                + "<text id='hint' visible='{_freeV}' value='free'/><slider id='load' level='{_prgrP}'/></page>");
        DataProvider data = new DataProvider();
        Component page = MarkupStreamReader.read(body, data);
        TextNode v = (TextNode) page.findByText("v");
        // Unset keys render as empty text, hence the double space and the empty parentheses.
        assertEquals("version  ()", v.getName());

        data.setValue("_versP", "1.2");
        assertEquals("version 1.2 ()", v.getName());
        data.setValue("_name", "x");
        assertEquals("version 1.2 (x)", v.getName());

        Component hint = page.findByText("hint");
        data.setBoolean("_freeV", false);
        assertFalse(hint.getVisible());
        data.setBoolean("_freeV", true);
        assertTrue(hint.getVisible());

        // ".5" reads back as "0.5", while "1" stays "1".
        data.setValue("_prgrP", ".5");
        assertEquals("0.5", page.findByText("load").getAttribute(12));
        data.setValue("_prgrP", "1");
        assertEquals("1", page.findByText("load").getAttribute(12));
    }

    @Test
    public void rulesFireOnlyForTheirFieldsAndCopiesBindToTheNewData() {
        TextNode node = new TextNode();
        // Both rules target index 2, whose result getName returns below.
        node.addAction(2, new String[] { "a" }, "<{a}>");
        node.addAction(2, new String[] { "b" }, "[{b}]");
        DataProvider data = new DataProvider();
        // Adding the listener runs the rules at once, so the name is "[]" before any value is set.
        data.addListener(node);
        // the second rule for index 2 replaced the first
        assertEquals("[]", node.getName());
        data.setValue("a", "1");
        assertEquals("[]", node.getName());
        data.setValue("b", "2");
        assertEquals("[2]", node.getName());
        // fireActionsFor reports whether any remaining rule reads the given field; the rule
        // reading a was replaced.
        assertFalse(node.fireActionsFor("a"));
        assertTrue(node.fireActionsFor("b"));

        // setValue returns the provider, so the call can be chained.
        DataProvider other = new DataProvider().setValue("b", "3");
        // The copy evaluates against other and follows its changes, while the original stays bound
        // to data and keeps "[2]".
        TextNode copy = (TextNode) node.copy(other);
        assertEquals("[3]", copy.getName());
        other.setValue("b", "4");
        assertEquals("[4]", copy.getName());
        assertEquals("[2]", node.getName());
    }

    @Test
    public void markupParserReportsTagsAttributesAndText() throws Exception {
        // Each callback appends to the log, so the whole event order is checked with one string
        // comparison.
        final StringBuffer log = new StringBuffer();
        MarkupParser.parse(new ByteArrayInputStream("<t>a &lt;b&gt;<b>bold</b><img src='x.png'/>x<br>y<a href=\"go(1)\">l</a></t>"
                .getBytes("UTF-8")), "UTF-8", new ElementHandler() {
                    public void onDefine(String tag, java.util.Hashtable attrs) {
                        log.append('<').append(tag).append(attrs.isEmpty() ? "" : attrs.toString()).append('>');
                    }

                    public void onRequest(String text) {
                        log.append(text);
                    }

                    public void onRemove(String tag) {
                        log.append("</").append(tag).append('>');
                    }
                });
        // Entities are decoded in text. img and br each get a matching close event right after
        // opening, and br closes before the following text. Attributes appear through
        // Hashtable.toString.
        assertEquals("<t>a <b><b>bold</b><img{src=x.png}></img>x<br></br>y<a{href=go(1)}>l</a></t>", log.toString());
    }
}
