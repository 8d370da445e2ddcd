/*
 * Turns HTML-like parser callbacks into children of a TextBlock. Opening tags raise style counters
 * or record link and span attributes, and text is held until the next tag. Closing tags flush that
 * text with the current style, emit line breaks, or wrap anchor text in a link container. Images
 * and animations are added inline, and their width is taken off the block's remaining width.
 */
package unnamed;

import java.util.Hashtable;

final class HtmlTagHandler implements ElementHandler {
    /**
     * These are counters rather than flags so that nested tags work: in <b><b>x</b>y</b>, y stays
     * bold because the depth only drops to zero at the outer close.
     */
    private short boldDepth;
    private short italicDepth;
    private short underlineDepth;
    private String pendingText;
    private String linkHref;
    private String spanStyle;
    private String spanClass;
    private final TextBlock owner;

    HtmlTagHandler(TextBlock widget) {
        this.owner = widget;
        this.boldDepth = 0;
        this.italicDepth = 0;
        this.underlineDepth = 0;
        this.pendingText = null;
        this.linkHref = null;
        this.spanStyle = null;
        this.spanClass = null;
    }

    public final void onDefine(String tag, Hashtable attrs) {
        // Text seen before this tag is flushed with the style in force before the tag changes it.
        flushText();
        if (!"b".equals(tag) && !"strong".equals(tag)) {
            if ("i".equals(tag)) {
                italicDepth++;
                return;
            }
            if ("u".equals(tag)) {
                underlineDepth++;
                return;
            }
            if ("a".equals(tag)) {
                Object obj;
                if ((obj = attrs.get("href")) != null) {
                    linkHref = (String) obj;
                }
                return;
            }
            if ("img".equals(tag)) {
                Object obj2;
                if ((obj2 = attrs.get("src")) != null) {
                    ImageWidget image = new ImageWidget().setSource((String) obj2);
                    // The image width is subtracted from the owner's remaining width, so text
                    // wrapped after it has less room on the line.
                    TextBlock.setRemaining(owner, TextBlock.remainingOf(owner) - image.getShownImage().getWidth());
                    owner.addChild(image);
                }
                return;
            }
            if ("anmt".equals(tag)) {
                Object obj3;
                if ((obj3 = attrs.get("src")) != null) {
                    AnimatedWidget anim = new AnimatedWidget().setTargetByName((String) obj3);
                    TextBlock.setRemaining(owner, TextBlock.remainingOf(owner) - anim.getWidth2());
                    owner.addChild(anim);
                }
                return;
            }
            if ("span".equals(tag)) {
                if (attrs.get("style") != null) {
                    spanStyle = attrs.get("style").toString();
                }
                if (attrs.get("class") != null) {
                    spanClass = attrs.get("class").toString();
                }
            }
            return;
        }
        boldDepth++;
    }

    public final void onRequest(String text) {
        pendingText = text;
    }

    public final void onRemove(String tag) {
        // Anchor text is not flushed as styled text. The pending text becomes the label of a link
        // container, which carries the href (consumed here) and any span class.
        if ("a".equals(tag)) {
            Container con;
            (con = new Container(3)).addChild(new TextNode().setName(pendingText));
            if (linkHref != null) {
                con.setText2(linkHref);
                linkHref = null;
            }
            if (spanClass != null) {
                con.setStyleClass(spanClass);
            }
            owner.addChild(con);
            pendingText = null;
            return;
        }
        flushText();
        if (!"br".equals(tag) && !"p".equals(tag) && !"div".equals(tag)) {
            if ("b".equals(tag) || "strong".equals(tag)) {
                boldDepth--;
                return;
            }
            if ("i".equals(tag)) {
                italicDepth--;
                return;
            }
            if ("u".equals(tag)) {
                underlineDepth--;
                return;
            }
            if ("span".equals(tag)) {
                spanStyle = null;
                spanClass = null;
                return;
            }
        } else {
            // br, p and div add a Component(1) child and reset the remaining width from
            // TextBlock.lastWidthOf; p and div then add a blank text node and another
            // Component(1).
            owner.addChild(new Component(1));
            TextBlock.setRemaining(owner, TextBlock.lastWidthOf(owner));
            if ("p".equals(tag) || "div".equals(tag)) {
                owner.addChild(new TextNode().setName(" "));
                owner.addChild(new Component(1));
            }
        }
    }

    private void flushText() {
        if (pendingText != null) {
            // Bits 1, 2 and 4 mark bold, italic and underline, so text inside <b><u> gets 1|4 = 5.
            int fontAttrs = 0;
            if (boldDepth != 0) {
                fontAttrs = 0 | 1;
            }
            if (italicDepth != 0) {
                fontAttrs |= 2;
            }
            if (underlineDepth != 0) {
                fontAttrs |= 4;
            }
            TextBlock.appendWrapped(owner, pendingText, fontAttrs, spanStyle, spanClass);
            pendingText = null;
        }
    }
}
