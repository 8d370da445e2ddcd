/*
 * The clickable tab of a Box, placed in a DocumentView's scroll pane. It holds an optional title
 * TextNode and subtitle ImageWidget, each created on demand. On an event it focuses its box in the
 * owning view unless its own script takes the event. copyTo carries its text, styles and template
 * rules over to another tab.
 */
package unnamed;

public final class BoxFocus extends ToggleControl {
   private TextNode titleText;
   private ImageWidget subtitle;
   private final Box box;

    public BoxFocus(Box box) {
        super(19);
        this.box = box;
    }

    public final boolean canHandleEvents() {
        // The text2 script runs first, and the owner focuses this tab's box only when there is no
        // script or Game.run returns false. Returning true in every case reports the event as
        // handled.
        if (Box.ownerOf(this.box) != null && (this.getText2() == null || !Game.run(Game.createEvent(this.getText2(), this)))) {
            Box.ownerOf(this.box).setFocusedBox(this.box);
        }

        return true;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void setTitleText(String text) {
        // The first call creates and attaches the node; later calls update it, and a null text
        // then removes and forgets it.
        if (this.titleText == null) {
            this.titleText = new TextNode();
            super.addChild(this.titleText);
        } else if (text == null) {
            this.titleText.removeFromParent();
            this.titleText = null;
            return;
        }

        this.titleText.setName(text);
    }

    public final void setSubtitle(String source) {
        if (this.subtitle == null) {
            this.subtitle = new ImageWidget();
            super.addChild(this.subtitle);
        } else if (source == null) {
            this.subtitle.removeFromParent();
            this.subtitle = null;
            return;
        }

        this.subtitle.setSource(source);
    }

    public final Component copyTo(BoxFocus target, DataProvider provider) {
        // The subtitle comes from this tab's own box url. The title is not copied here; Box.copy
        // sets it on the target before calling this.
        target.setSubtitle(this.box.getUrl());
        target.setText(this.getText());
        target.setText2(this.getText2());
        if (this.getStyleRules() != null) {
            target.setStyleRules(this.getStyleRules().copy());
        }
        target.setStyleClasses(this.getStyleClasses());
        if (this.getHandler() != null) {
            if (this.hasActions()) {
                TemplateRule rule = (TemplateRule) this.templateRules.getFirst();
                target.templateRules = new RecordList();
                int count = this.templateRules.size();

                for (int i = 0; i < count; ++i) {
                    RecordList list = target.templateRules;
                    target.getClass();
                    list.add(new TemplateRule(target, rule.index, rule.argNames, rule.expression));
                    rule = rule.next;
                }
            }

            provider.addListener(target);
        }

        return target;
    }
}
