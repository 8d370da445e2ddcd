/*
 * Defines a list row: a Control with its own default layout that can copy itself onto another data
 * record. copy carries over flags, texts, the enabled state, the press and release actions and the
 * style. It rebuilds the template rules for the copy, registers the copy as a listener of the new
 * adapter and copies every child recursively.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ListItem extends Control {
    private static final Layout layoutStyle = new BoxLayout(true, Alignment.EXPAND_X);

    public ListItem() {
        this(9);
    }
    
    public ListItem(int nodeType) {
        super(nodeType);
    }
    
    protected final Object getDefaultProperty(String property) {
        if ("layout".equals(property)) return layoutStyle;
        return super.getDefaultProperty(property);
    }
    
    public Component copy(DataProvider adapter) {
        ListItem n = new ListItem();
        n.visible = visible;
        n.setText(this.getText());
        n.enabled2 = enabled2; n.hidden = hidden;
        n.selected = selected;
        n.setInteractive(this.interactive);
        n.setText2(this.getText2());
        n.setEnabled(this.isFocusable());
        n.setPressAction(this.getPressAction());
        n.setReleaseAction(this.getReleaseAction());
        if (getStyleRules() != null) n.setStyleRules(getStyleRules().copy());
        n.setStyleClasses(getStyleClasses());
        
        // Only a row bound to a handler is rebound. The copy's rules are rebuilt so they refer to
        // the copy, not to this row.
        if (getHandler() != null) {
            n.setHandler(adapter);
            if (hasActions()) {
                TemplateRule next = (TemplateRule)templateRules.getFirst();
                n.templateRules = new RecordList();
                int count = templateRules.size();
                for (int i = 0; i < count; i++) {
                    n.templateRules.add(new TemplateRule(n, next.index, next.argNames, next.expression));
                    next = next.next;
                }
            }
            adapter.addListener(n);
        }
        for (Component child = getFirstChild(), item; child != null; ) {
            item = child.copy(adapter);
            n.addChild(item);
            child = child.nextSibling;
        }
        return n;
    }
    
    /**
     * Drawing is left entirely to Control.
     */
    public void render(Graphics g) {
        super.render(g);
    }
}
