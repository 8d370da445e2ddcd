/*
 * Holds an inventory pack whose slots live in a lazily built list of "capc" positions, each slot
 * at the place its "index" field names. getItems builds that list once, from the "itmzs" cell for
 * locally made "rpck" packs or from the nested "items" table otherwise. Later edits change the
 * slot objects in place and then call refresh on the slot. lookupValue serves computed keys to the
 * display layer, and evaluate, driven by setFilterMode, is the filter the "items" and "nitems"
 * views pass to iterate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ItemPack
extends DataModule
implements Evaluator {
    /**
     * Arranged slot list, built on the first getItems call and reused until setItems or copyPack
     * replaces it.
     */
    private RecordList items;
    public String fileName;
    public String tag;
    /**
     * Selects the test in evaluate; modes without a case accept every slot.
     */
    private int filterMode;

    public ItemPack() {
        this.clear();
    }

    public ItemPack(short s, int n) {
        // Builds an empty, locally defined pack of type "rpck"; clear runs first, so empty must be
        // reset afterwards, and the same number s is stored as both id and gid.
        this.clear();
        this.empty = false;
        this.typeCode = "rpck";
        this.setInt2("id", s);
        this.setInt2("capc", n);
        this.setInt2("gid", s);
    }

    public ItemPack(InputStream inputStream, StringTable stringTable) 
    throws IOException {
        super(inputStream, stringTable);
    }

    public final RecordList getItems() {
        RecordList recordList;
        if (this.items == null) {
            // Only "rpck" packs read the "itmzs" cell, falling back to an empty list when it is
            // missing.
            if (this.isTypeOf("rpck")) {
                recordList = this.getCell("itmzs");
                if (recordList == null) {
                    recordList = new RecordList();
                }
            } else {
                recordList = ((TableReader)this.getModule("items")).getRows();
                // Packs read from a stream get capacity 40 here, overriding what was read, and the
                // change fires "capc".
                this.setInt2("capc", 40);
            }
            this.items = this.arrangeSlots(recordList);
        }
        return this.items;
    }

    public final void setItems(RecordList recordList) {
        this.items = recordList;
    }

    // places each slot at its "index" position, filling gaps with empty slots up to the capacity
    private RecordList arrangeSlots(RecordList object) {
        // Expects the source slots sorted by ascending "index": the walk only moves forward, so a
        // slot whose index is below the current position never matches and it and every slot after
        // it are left out, as are indexes at or above capacity. With capacity 4 and slots at 0 and
        // 2 the result is slot0, empty, slot2, empty.
        RecordList _recordList = new RecordList();
        ItemSlot _itemSlot = (ItemSlot)object.getFirst();
        short _s = this.getShort("capc");
        int _n = 0;
        while (_n < _s) {
            // Cleared slots (sold, used up) are passed over and their places stay gaps, so the
            // slots after them still reach their positions.
            while (_itemSlot != null && _itemSlot.empty) _itemSlot = (ItemSlot)_itemSlot.getNext();
            if (_itemSlot == null || _itemSlot.empty || _n != _itemSlot.getShort("index")) {
                _recordList.add(new ItemSlot());
            } else {
                // The successor is taken before the slot goes into the new list, so the walk does
                // not rely on links the add may change.
                ItemSlot next = (ItemSlot)_itemSlot.getNext();
                _recordList.add(_itemSlot);
                _itemSlot = next;
            }
            ++_n;
        }
        return _recordList;
    }

    public final ItemSlot getSlot(int n) {
        // Positions match slot indexes because getItems arranges the list by index.
        return (ItemSlot)this.getItems().get(n);
    }

    public final ItemSlot findSlot(int n) {
        // Returns the first slot in position order whose item id equals n, or null when none does.
        Node node = this.getItems().getFirst();
        while (node != null) {
            ItemSlot itemSlot = (ItemSlot)node;
            if (n == itemSlot.getItemId()) {
                return itemSlot;
            }
            node = node.getNext();
        }
        return null;
    }

    public final void addItem(ItemSlot object) {
        // The target is the slot at the incoming slot's index; an empty one takes a copy of all
        // fields, an occupied one adds the incoming count, e.g. 3 and 2 give 5.
        ItemSlot itemSlot = this.getSlot(object.getShort("index"));
        if (itemSlot.empty) {
            itemSlot.copyFrom(object);
        } else {
            itemSlot.setInt2("num", itemSlot.getShort("num") + object.getShort("num"));
        }
        itemSlot.refresh();
    }

    public final void removeItem(int n, String string, int n2, int n3) {
        ItemSlot itemSlot = this.getSlot(n);
        String string2;
        int n4;
        // "spck" packs identify an item by the slot's "type" and "id" fields; other packs by
        // "cate" and the slot's item id.
        if (this.isTypeOf("spck")) {
            string2 = itemSlot.getString2("type");
            n4 = itemSlot.getInt2("id");
        } else {
            string2 = itemSlot.getString2("cate");
            n4 = itemSlot.getItemId();
        }
        if (string.equals(string2) && n2 == n4) {
            int n5;
            // Only a slot whose type and id both match loses n3; a count at or below zero clears
            // it, e.g. 5 minus 7 leaves it empty, and a mismatch leaves the slot untouched.
            if ((n5 = itemSlot.getShort("num") - n3) <= 0) {
                itemSlot.clear();
            } else {
                itemSlot.setInt2("num", n5);
            }
            itemSlot.refresh();
        }
    }

    public final void consumeItem(String string, int n, int n2) {
        // Like removeItem, but applies to every non-empty matching slot, each losing the full
        // amount n2: two stacks of 3 consumed by 4 are both cleared.
        Node node = this.getItems().getFirst();
        while (node != null) {
            ItemSlot itemSlot = (ItemSlot)node;
            if (!itemSlot.empty) {
                int n3;
                String string2;
                if (this.isTypeOf("spck")) {
                    string2 = itemSlot.getString2("type");
                    n3 = itemSlot.getInt2("id");
                } else {
                    string2 = itemSlot.getString2("cate");
                    n3 = itemSlot.getItemId();
                }
                if (string.equals(string2) && n == n3) {
                    int n4;
                    if ((n4 = itemSlot.getShort("num") - n2) <= 0) {
                        itemSlot.clear();
                    } else {
                        itemSlot.setInt2("num", n4);
                    }
                    itemSlot.refresh();
                }
            }
            node = node.getNext();
        }
    }

    public final void copyPack(ItemPack itemPack) {
        // Lays the other pack's slot objects out by this pack's capacity, so the slots that fit
        // are shared by both packs, then notifies the bound views.
        this.items = this.arrangeSlots(itemPack.getItems());
        String string = "items";
        this.fireProperty(string);
        string = "fname";
        this.fireProperty(string);
        string = "open";
        this.fireProperty(string);
        string = "name";
        this.fireProperty(string);
        string = "psme";
        this.fireProperty(string);
    }

    public final void refresh() {
        // Re-fires every computed key, including "nitems", so bound views re-read the pack after a
        // change.
        String string = "fname";
        this.fireProperty(string);
        string = "name";
        this.fireProperty(string);
        string = "open";
        this.fireProperty(string);
        string = "items";
        this.fireProperty(string);
        string = "nitems";
        this.fireProperty(string);
        string = "psme";
        this.fireProperty(string);
    }

    public final void onFieldChanged(String string) {
        this.fireProperty(string);
    }

    public final Object lookupValue(String string) {
        if ("name".equals(string)) {
            // The label is a fixed text for gid 0, otherwise another fixed text followed by the
            // gid number.
            int n = this.props.getInt("gid");
            if (n == 0) {
                return "\u5305\u88f9";
            }
            return new StringBuffer().append("\u4ed3\u5e93").append(n).toString();
        }
        if ("main".equals(string)) {
            // The default bag, the pack whose name line the equipment page shows.
            return this.props.getInt("gid") == 0 ? "true" : "false";
        }
        if ("open".equals(string)) {
            // A pack is open only with positive capacity.
            if (this.getInt2("capc") <= 0) {
                return "false";
            }
            return "true";
        }
        if ("items".equals(string)) {
            Event event;
            int n;
            // The filtered view is trimmed and padded so the display shows capc entries: surplus
            // slots are taken off the end of the pack's own list, and missing ones are added to
            // the view as new empty slots.
            event = this.getItems().iterate(this);
            n = event.size();
            while (n > this.getInt2("capc")) {
                this.getItems().remove(this.getItems().getLast());
                --n;
            }
            n = event.size();
            while (n < this.getInt2("capc")) {
                event.getList().add(new ItemSlot());
                ++n;
            }
            return event;
        }
        if ("nitems".equals(string)) {
            // Unlike "items", this view is neither trimmed nor padded, and a cleared pack yields
            // null.
            if (this.empty) {
                return null;
            }
            return this.getItems().iterate(this);
        }
        if ("fname".equals(string)) {
            return this.fileName;
        }
        if ("psme".equals(string)) {
            return this.tag;
        }
        if ("filt".equals(string)) {
            // The pack itself is the filter for the current mode.
            return this;
        }
        return super.lookupValue(string);
    }

    public final void setFilterMode(int n) {
        this.filterMode = n;
    }

    private static boolean isUnusable(ItemSlot itemSlot) {
        DataModule dataModule;
        if (itemSlot == null) {
            return true;
        }
        if (itemSlot.empty) {
            return true;
        }
        // True for empty or missing slots, unbound equipment or pets, props, stones and formulas
        // whose "cntra" attribute is not zero, and every skill.
        if ((dataModule = itemSlot.getItem()).isTypeOf("equp") && !((GameItem)dataModule).isBound() || dataModule.isTypeOf("prop") && !((GameItem)dataModule).isAttributeZero("cntra") || dataModule.isTypeOf("pet") && !((PetUnit)dataModule).isBound() || dataModule.isTypeOf("stone") && !((GameItem)dataModule).isAttributeZero("cntra") || dataModule.isTypeOf("fmla") && !((GameItem)dataModule).isAttributeZero("cntra") || dataModule.isTypeOf("skil")) {
            return true;
        }
        return false;
    }

    private static boolean holdsType(ItemSlot itemSlot, String string) {
        // Empty or missing slots count as matches, so filtered views keep their blank positions.
        if (itemSlot == null || itemSlot.empty) {
            return true;
        }
        DataModule dataModule = itemSlot.getItem();
        if ("skil".equals(string) && dataModule.isTypeOf("skil") && ("rslat".equals(dataModule.getString2("sys")) || "pslat".equals(dataModule.getString2("sys")))) {
            return true;
        }
        if (dataModule.isTypeOf(string)) {
            return true;
        }
        return false;
    }

    // returns 1 when the slot passes the current filter mode, 0 otherwise
    public final int evaluate(Object object) {
        // Non-null empty slots pass in every mode. Mode 5 keeps props whose "cnuse" and "cnusp"
        // are both non-zero, 7 props whose "cnubt" is non-zero, 8 skills whose "sys" is "pslat",
        // and 10 equipment, pets, and props or stones with non-zero "cntra"; 4 and 9 apply the
        // same test.
        switch (this.filterMode) {
            case 2: {
                if (!ItemPack.holdsType((ItemSlot)object, "equp")) return 0;
                return 1;
            }
            case 3: {
                if (!ItemPack.holdsType((ItemSlot)object, "stone")) return 0;
                return 1;
            }
            case 10: {
                ItemSlot itemSlot = (ItemSlot)object;
                boolean bl;
                if (itemSlot == null) {
                    bl = true;
                } else if (itemSlot.empty) {
                    bl = true;
                } else {
                    DataModule dataModule = itemSlot.getItem();
                    bl = dataModule.isTypeOf("equp") || dataModule.isTypeOf("prop") && !((GameItem)dataModule).isAttributeZero("cntra") || dataModule.isTypeOf("pet") || dataModule.isTypeOf("stone") && !((GameItem)dataModule).isAttributeZero("cntra");
                }
                if (!bl) return 0;
                return 1;
            }
            case 4: {
                if (!ItemPack.isUnusable((ItemSlot)object)) return 0;
                return 1;
            }
            case 5: {
                ItemSlot itemSlot = (ItemSlot)object;
                if (itemSlot != null && !itemSlot.empty && (!itemSlot.getItem().isTypeOf("prop") || ((GameItem)itemSlot.getItem()).isAttributeZero("cnuse") || ((GameItem)itemSlot.getItem()).isAttributeZero("cnusp"))) {
                    return 0;
                }
                return 1;
            }
            case 6: {
                if (!ItemPack.holdsType((ItemSlot)object, "skil")) return 0;
                return 1;
            }
            case 7: {
                ItemSlot itemSlot = (ItemSlot)object;
                if (ItemPack.holdsType(itemSlot, "prop") && (itemSlot.empty || !((GameItem)itemSlot.getItem()).isAttributeZero("cnubt"))) return 1;
                return 0;
            }
            case 8: {
                ItemSlot itemSlot = (ItemSlot)object;
                if (itemSlot != null && !itemSlot.empty && (!itemSlot.getItem().isTypeOf("skil") || !((GameItem)itemSlot.getItem()).getString2("sys").equals("pslat"))) {
                    return 0;
                }
                return 1;
            }
            case 9: {
                if (!ItemPack.isUnusable((ItemSlot)object)) return 0;
                return 1;
            }
        }
        return 1;
    }
}
