/*
 * A control created as type 2 (type 3 through the int constructor, whose argument is not used). By
 * default its layout is a filling BoxLayout and its alignment is FILL. copy builds a new tree from
 * this one and binds it to the given data provider.
 */
package unnamed;

public final class Container extends Control {
    private static final Layout LAYOUT_STYLE = new BoxLayout(true, Alignment.FILL);

    public Container() {
        super(2);
    }

    public Container(int unused) {
        super(3);
    }

    @Override
    protected final Object getDefaultProperty(String id) {
        if ("layout".equals(id)) {
            return LAYOUT_STYLE;
        }
        if ("align".equals(id)) {
            return Alignment.FILL;
        }
        return super.getDefaultProperty(id);
    }

    @Override
    public final Component copy(DataProvider db1) {
        // Copies state field by field onto a new Container. Style rules are passed through their
        // own copy() rather than handed over directly.
        Container ec1 = new Container();
        ec1.visible = this.visible;
        ec1.setText(this.getText());
        ec1.enabled2 = this.enabled2;
        ec1.hidden = this.hidden;
        ec1.selected = this.selected;
        ec1.setInteractive(this.interactive);
        ec1.setText2(this.getText2());
        ec1.setEnabled(this.isFocusable());
        ec1.setPressAction(this.getPressAction());
        ec1.setReleaseAction(this.getReleaseAction());
        if (this.getStyleRules() != null) {
            ec1.setStyleRules(this.getStyleRules().copy());
        }
        ec1.setStyleClasses(this.getStyleClasses());
        // When a handler is set, the copy is bound to db1 instead. Each template rule is rebuilt
        // so that it points at the copy, walking the rule chain through next as many times as the
        // list size. The copy then registers as a listener of db1.
        if (this.getHandler() != null) {
            ec1.setHandler(db1);
            if (this.hasActions()) {
                TemplateRule rule = (TemplateRule) this.templateRules.getFirst();
                ec1.templateRules = new RecordList();
                int count = this.templateRules.size();
                for (int i = 0; i < count; ++i) {
                    ec1.templateRules.add(new TemplateRule(ec1, rule.index, rule.argNames, rule.expression));
                    rule = rule.next;
                }
            }
            db1.addListener(ec1);
        }
        // Children are copied in order and recursively with the same provider, so every copied
        // descendant is bound to db1 as well.
        for (Component child = this.getFirstChild(); child != null; child = child.nextSibling) {
            ec1.addChild(child.copy(db1));
        }
        return ec1;
    }
}
