/*
 * Checks the option page that MainMIDlet.loadResult("optn", ...) opens over a shown document. It
 * covers the focus managers the handlers read while the page is open, row visibility from each
 * option's value, and when a "!C" action closes the page. Each test shows a document through Game,
 * binds option rows under "opts" in a DataProvider and loads the page over it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * The option page (optn) opened over a list document: which focus the handlers read while it is
 * on top, which of its rows show, and when a "!C" row closes it.
 */
public class OptionPageTest {
    /** Shows the msed document for "sema", does nothing for "keep". */
    static class Mail implements FrameListener {
        public boolean handle(Object event, Object[] data) {
            if ("sema".equals(event)) {
                show("msed");
            }
            return true;
        }

        public void onAdded() {
        }
    }

    @BeforeClass
    public static void setUp() {
        HeadlessPhone.install();
        // The game properties and a Game instance must exist before any document can be shown.
        MainMIDlet.gameProps = PropertyModel.load("game");
        new Game();
    }

    @Before
    public void handlers() {
        // Clearing the loop drops frames left by earlier tests, so Mail is the only frame that
        // handles events.
        Game.loop().clear();
        Game.loop().addFrame(new Mail());
    }

    private static RootScreen show(String id) {
        RootScreen doc = new RootScreen();
        // Attribute 0 carries the document id that later asserts read back, e.g. "msed".
        doc.setAttribute(0, id);
        doc.setHandler(new DataProvider());
        Game.getInstance().show(doc);
        return doc;
    }

    private static DataProvider option(String name, String action, String value) {
        DataProvider row = MainMIDlet.buildNamedItem(name, action);
        // A null value leaves the row with no value, and the visibility test expects such a row to
        // show.
        if (value != null) row.setValue("value", value);
        return row;
    }

    private static Control row(PageView page, int index) {
        // Rows are the children of the page's "list" component, reached by stepping index times
        // along nextSibling.
        Component c = page.findByText("list").getFirstChild();
        for (int i = 0; i < index; i++) c = c.nextSibling;
        return (Control) c;
    }

    @Test
    public void theListUnderTheOptionPageKeepsItsFocusForTheHandlers() {
        RootScreen list = show("plst");
        DataProvider options = new DataProvider();
        options.bindCell("opts", option("出战", "figh", null));
        PageView page = MainMIDlet.loadResult("optn", options, true);

        // the pet/shop/repair callers: Game.getRoot().getManager().getFocused() is the list's row
        assertSame(list.getManager(), Game.getRoot().getManager());
        // gpuh/gfrm read the chosen option row through the popup focus
        assertSame(page.getManager(), Game.getPanel());
    }

    @Test
    public void onlyOptionsNotSwitchedOffShow() {
        show("plst");
        DataProvider options = new DataProvider();
        options.bindCell("opts", option("出战", "figh", "true"));
        options.bindCell("opts", option("休息", "rest", "false"));
        options.bindCell("opts", option("详细信息", "msg", null));
        PageView page = MainMIDlet.loadResult("optn", options, true);

        assertTrue(row(page, 0).getVisible());
        assertFalse(row(page, 1).getVisible());
        assertTrue(row(page, 2).getVisible());
    }

    @Test
    public void aKeepOpenOptionClosesItsPageOnlyWhenAnotherDocumentIsShown() {
        RootScreen risk = show("risk");
        DataProvider options = new DataProvider();
        options.bindCell("opts", option("发邮件", "!Csema", null));
        options.bindCell("opts", option("留下", "!Ckeep", null));
        PageView page = MainMIDlet.loadResult("optn", options, true);

        // Runs the keep row's action: Mail does nothing for "keep", so no new document appears and
        // the option page stays open over risk.
        row(page, 1).canHandleEvents();
        assertSame(page, risk.getCurrentPage());

        // The mail row's action makes Mail show msed, and showing another document is what closes
        // the option page.
        row(page, 0).canHandleEvents();
        assertEquals("msed", Game.getRoot().getText());
        assertNull(risk.getCurrentPage());
    }
}
