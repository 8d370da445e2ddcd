/*
 * Shows a list whose rows are built from a template by data binding. Attribute 37 supplies a
 * serialized row template. Binding an Event of DataProvider records to property 38 clears the list
 * and adds one row per record: the first row is loaded by Game.loadItem and later rows are copied
 * from it. itemMap ties each record to its row, so handleString can add, remove, reorder or merge
 * rows when notified. Attribute 60 reserves blank placeholder rows that real rows replace in
 * order, and attribute 61 sets alternating background colours.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ListContainer extends Component {
    /**
     * These defaults are returned by getDefaultProperty for "layout" and "align".
     */
    private static final Alignment alignDefault = Alignment.EXPAND_Y;
    private static final Layout layoutStyle = new BoxLayout(false, Alignment.EXPAND_X);
    
    /**
     * Holds the serialized row template. It is reset before each parse so that every row is read
     * from its start.
     */
    private ByteArrayInputStream dataStream;
    /**
     * Holds the first row built from the template; later rows are copies of it. It is set back to
     * null when that row is unlinked or the list is cleared, so the next row is parsed again.
     */
    private Component firstChild2;
    /**
     * Maps each bound DataProvider to the row that shows it.
     */
    private final Hashtable itemMap = new Hashtable();
    /**
     * Holds the number of placeholder rows requested by attribute 60.
     */
    private int itemCount = 0;
    /**
     * Counts the ListItem rows inserted since the last clear. While it is below itemCount, the
     * next insert replaces a placeholder.
     */
    private int addedCount;
    /**
     * Holds the colours from attribute 61, split on commas.
     */
    private String[] bgColors;
    
    public ListContainer() {
        this(8);
    }
    
    public ListContainer(int nodeType) {
        super(nodeType);
    }
    
    public boolean setAttribute(int attr, String value) {
        switch (attr) {
            case 37: {
                if (value != null && value.length() != 0) {
                    // The string's bytes become the template stream, just as in setAttributeBytes.
                    dataStream = new ByteArrayInputStream(value.getBytes());
                    return true;
                }
                return false;
            }
            
            case 60: {
                // Placeholders are added only for positions from the current number of children up
                // to the new count, and a lower count removes none.
                itemCount = Integer.parseInt(value.toString());
                ListItem item; TextNode text;
                int childCount = 0;
                // Counts the current children so that only the missing placeholders are created.
                // For example, 2 children and a count of 5 add 3 placeholders.
                for (Component child = getFirstChild(); child != null; child = child.nextSibling) childCount++;
                for (int i = childCount; i < itemCount; i++) {
                    item = new ListItem();
                    text = new TextNode();
                    text.setName("");
                    item.addChild((StyledComponent)text);
                    // Placeholders are disabled, so isFocusable is false and they cannot take
                    // focus.
                    item.setAttribute(21, "false");
                    // super.insertChild is called so that adding a placeholder does not count as
                    // filling one.
                    super.insertChild(item, getLastChild(), true);
                }
                applyBackgrounds();
                return true;
            }
            case 61: {
                bgColors = StringUtil.split(value, ',');
                applyBackgrounds();
                return true;
            }
            
            default: return super.setAttribute(attr, value);
        }
    }
    
    public final boolean setAttributeBytes(int attr, byte[] value) {
        switch (attr) {
            case 37: {
                if (value != null && value.length != 0) {
                    dataStream = new ByteArrayInputStream(value);
                    return true;
                }
                return false;
            }
            default: return false;
        }
    }
    
    public final boolean setAttributeObject(int attr, Object value) {
        switch (attr) {
            case 38: {
                // An Event rebinds the list. null clears it and rebuilds only the placeholders.
                if (value instanceof Event) {
                    loadData((Event)value);
                    return true;
                }
                if (value == null) {
                    loadData(null);
                    return true;
                }
                // A whole item pack bound by name (depot, rbag, npag) lists its slots.
                if (value instanceof ItemPack) {
                    // Recurses with the pack's "nitems" value, which is accepted only if it is an
                    // Event or null.
                    return setAttributeObject(attr, ((ItemPack)value).getValue("nitems"));
                }
                return false;
            }
            default: return super.setAttributeObject(attr, value);
        }
    }
    
    public final boolean handleAction(int action) {
        switch (action) {
            // Action 38 is reported as handled and does nothing more.
            case 38: return true;
            default: return super.handleAction(action);
        }
    }
    
    protected final Object getDefaultProperty(String property) {
        if ("layout".equals(property)) return layoutStyle;
        if ("align".equals(property)) return alignDefault;
        return super.getDefaultProperty(property);
    }
    
    
    //----------- Data binding methods ------------------
    
    private void loadData(Event data) {
        // Rebuilds from scratch. Clearing sets addedCount to 0, the placeholders are recreated,
        // and then each record replaces one placeholder in order through addItem.
        clearItems();
        ListItem item; TextNode text;
        for (int i = 0; i < itemCount; i++) {
            item = new ListItem();
            text = new TextNode();
            item.addChild((StyledComponent)text);
            text.setName("");
            item.setAttribute(21, "false");
            super.insertChild(item, getLastChild(), true);
        }
        applyBackgrounds();
        
        if (data != null) {
            try {
                // The Event is rewound so that all its records are read even if it was iterated
                // before.
                data.reset();
                
                DataProvider adapter;
                while (data.hasNext()) {
                    adapter = (DataProvider)data.next();
                    addItem(adapter, null, false);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }
    
    public final Component insertChild(Component c, Component before, boolean withLayout) {
        // while placeholder rows remain, the next one is replaced
        Component add = null;
        if (addedCount < itemCount) {
            add = getFirstChild();
            int i = 1;
            // Steps past the placeholders already filled. With addedCount 2, add ends at the third
            // child.
            for (i = 1; i < addedCount + 1 && add != null; i++) { add = add.nextSibling; }
        }
        
        // Only ListItem children count toward filling placeholders.
        if (c instanceof ListItem) addedCount++;
        // The new child goes in at the placeholder's position, and then the placeholder is
        // removed, so the row keeps its slot.
        c = (add != null) ? super.insertChild(c, add, false) : super.insertChild(c, before, withLayout);
        
        if (add != null) add.removeFromParent();
        applyBackgrounds();
        return c;
    }
    
    private Component addItem(DataProvider adapter, DataProvider anchor, boolean after) {
        // Without a template stream no row is built and null is returned. When an anchor record is
        // given, the new row is placed at that record's row.
        if (dataStream != null) {
            dataStream.reset();
            return addItemFrom(adapter, dataStream,
                (anchor != null) ? findItemChild(anchor) : null, after);
        }
        return null;
    }
    
    private Component addItemFrom(DataProvider adapter,
    InputStream dataStream, Component anchor, boolean after) {
        Component item;
        // The first row is parsed from the stream. Later rows are copied from it with the new
        // adapter, which avoids reading the stream again.
        if (firstChild2 == null) {
            item = Game.loadItem(dataStream, adapter);
            firstChild2 = item;
        } else {
            item = firstChild2.copy(adapter);
        }
        
        // The row keeps its adapter as handler, and unlinkChild uses that handler as the itemMap
        // key.
        item.setHandler(adapter);
        if (anchor != null) {
            insertChild(item, anchor, after);
        } else addChild(item);
        itemMap.put(adapter, item);
        return item;
    }
    
    /**
     * Destroys and detaches a row and forgets its record. While placeholders are in use, a fresh
     * blank placeholder is added in its place.
     */
    private void unlinkChild(Component c) {
        if (c == null) return;
        
        // When the template row is removed, the next addItemFrom parses the stream again.
        if (c.equals(firstChild2)) firstChild2 = null;
        itemMap.remove(c.getHandler());
        c.destroy();
        c.removeFromParent();
        
        if (itemCount > 0) {
            ListItem item; TextNode text;
            item = new ListItem();
            text = new TextNode();
            item.addChild((StyledComponent)text);
            text.setName("");
            item.setAttribute(21, "false");
            super.insertChild(item, getLastChild(), true);
            applyBackgrounds();
        }
    }
    
    /**
     * Resets the binding state, then destroys and detaches every row, placeholders included.
     */
    public void clearItems() {
        addedCount = 0;
        firstChild2 = null;
        destroyChildren();
        removeAllChildren();
        itemMap.clear();
    }
    
    private Component findItemChild(DataProvider adapter) {
        return (Component)itemMap.get(adapter);
    }
    
    /**
     * Acts on a notification only when a template rule names the tag. The type chooses the change:
     * 1 appends, 2 and 3 anchor the new row at the row of the next or previous record, 4 removes,
     * 5 reorders, 6 merges and 7 clears.
     */
    public final boolean handleString(byte type, String tag, DataProvider adapter, Event data) {
        if (!hasActions()) return false;
        Component existing;
        DataProvider temp;
        
        for (TemplateRule rule = (TemplateRule)templateRules.getFirst(); rule != null; rule = rule.next) {
            if (rule.containsName(tag)) {
                switch (type) {
                    case 1: { addItem(adapter, null, false); return true; }
                    case 2: { addItem(adapter, (DataProvider)adapter.getNext(), false); return true; }
                    case 3: { addItem(adapter, (DataProvider)adapter.getPrev(), true); return true; }
                    case 4: {
                        // Removing a row frees a placeholder slot, so addedCount drops, but never
                        // below 0.
                        if (addedCount > 0) addedCount--;
                        unlinkChild(findItemChild(adapter));
                        return true;
                    }
                    // Moves the row of the first listed record to the front, then places each
                    // following row after the one before it. Records without rows are skipped.
                    case 5: {
                        Component existing2,
                        moveAfter = null;
                        data.reset();
                        if (data.hasNext()) {
                            temp = (DataProvider)data.next();
                            moveAfter = findItemChild(temp);
                            moveToFront(moveAfter);
                        }
                        
                        while (data.hasNext()) {
                            temp = (DataProvider)data.next();
                            if ((existing2 = findItemChild(temp)) != null) {
                                moveChild(existing2, moveAfter, true);
                                moveAfter = existing2;
                            }
                        }
                        return true;
                    }
                    case 6: {
                        // merge the new record order into the existing children
                        Node val, record; RecordList objects; Component old;
                        data.reset();
                        // An empty Event empties the list.
                        if (!data.hasNext()) { clearItems(); return true; }
                        boolean valid, match;
                        objects = data.getList();
                        val = data.next();
                        existing = getFirstChild();
                        
                        // Walks the full record list with val as the next record in data and
                        // existing as the next child. A record that matches both is already in
                        // place, and both advance. A record that matches only val gets a new row
                        // anchored at existing, or at the end when no children remain. A record
                        // that matches only the child's handler has its row removed.
                        for (record = objects.getFirst(); record != null; record = record.getNext()) {
                            match = record.equals(val);
                            valid = (existing != null && record.equals(existing.getHandler()));
                            if (valid || match) {
                                if (valid && match) {
                                    val = null;
                                    if (data.hasNext()) val = data.next();
                                    existing = existing.nextSibling;
                                } else {
                                    if (!valid && match) {
                                        if (existing != null) {
                                            if (dataStream != null) dataStream.reset();
                                            addItemFrom((DataProvider)val, dataStream, existing, false);
                                        } else addItem((DataProvider)val, null, false);
                                        if (data.hasNext()) val = data.next();
                                        else val = null;
                                    } else if (valid && !match) {
                                        old = existing;
                                        existing = old.nextSibling;
                                        unlinkChild(old);
                                    }
                                    // Stops once both the data and the children are used up.
                                    if (val == null && existing == null) return true;
                                }
                            }
                        }
                        return true;
                    }
                    case 7: clearItems(); return true;
                    default: break;
                }
            }
        }
        return false;
    }
    
    /**
     * Writes a bg-color for each child, cycling through bgColors by index modulo their count; with
     * 3 colours, index 4 uses colour 1. The colour goes into the child's existing style rules, or
     * into a new style string when it has none.
     */
    private void applyBackgrounds() {
        if (bgColors != null) {
            int index = 0;
            for (Component child = getFirstChild(); child != null; ) {
                if (index == 0) {
                    if (child.getStyleRules() != null) {
                        child.getStyleRules().putParam(new Parameter("bg-color", bgColors[index % bgColors.length]));
                    } else {
                        child.setStyle("bg-color" + ":" + bgColors[index % bgColors.length]);
                    }
                } else if ((child = child.nextSibling) != null) {
                    if (child.getStyleRules() != null) {
                        child.getStyleRules().putParam(new Parameter("bg-color", bgColors[index % bgColors.length]));
                    } else {
                        child.setStyle("bg-color" + ":" + bgColors[index % bgColors.length]);
                    }
                }
                index++;
            }
        }
    }
    
    /**
     * When this list has a handler and template rules, its listener moves from the old handler to
     * adapter. The adapter is then passed on to the following siblings.
     */
    public final void notifyHandlers(DataProvider adapter) {
        if (getHandler() != null && hasActions()) {
            getHandler().removeListener(this);
            adapter.addListener(this);
            setHandler(adapter);
        }
        if (nextSibling != null) nextSibling.notifyHandlers(adapter);
        // Rows built from a template already carry their own adapters, so the children are skipped
        // while a stream is set.
        if (getFirstChild() != null && dataStream == null) {
            getFirstChild().notifyHandlers(adapter);
        }
    }
    
    /**
     * Returns a copy bound to adapter. Flags, colours, text, style and the template stream carry
     * over, and the template rules are rebuilt for the copy. When this list has a handler, the
     * copy listens to adapter. Children are copied only when there is no template stream.
     */
    public Component copy(DataProvider adapter) {
        ListContainer n;
        n = new ListContainer();
        n.visible = visible;
        n.itemCount = itemCount;
        n.bgColors = bgColors;
        n.setText(this.getText());
        
        // The stream object is shared, so both lists reset and read the same stream.
        n.dataStream = dataStream;
        if (getStyleRules() != null) n.setStyleRules(getStyleRules().copy());
        n.setStyleClasses(getStyleClasses());
        
        if (getHandler() != null) {
            n.setHandler(adapter);
            if (hasActions()) {
                TemplateRule next = (TemplateRule)templateRules.getFirst();
                n.templateRules = new RecordList();
                int count = templateRules.size();
                for (int i = 0; i < count; i++) {
                    // Each rule is recreated to point at the copy, so its actions target the new
                    // list.
                    n.templateRules.add(new TemplateRule(n, next.index, next.argNames, next.expression));
                    next = next.next;
                }
            }
            adapter.addListener(n);
        }
        for (Component child = getFirstChild(), item; child != null && dataStream == null; ) {
            item = child.copy(adapter);
            n.addChild(item);
            child = child.nextSibling;
        }
        return n;
    }
}
