/*
 * A slot that refers to an item by category ("cate") and id, or carries its own "item" object.
 * getItem resolves the reference through six PlayerScreen caches and falls back to a fresh empty
 * GameItem, so it never returns null. lookupValue answers slot-level keys itself: background,
 * count text, index, the own fields of "sitm" rows, and limits. It delegates every other key to
 * the resolved item, so a slot can be shown wherever an item's values are read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 道具栏数据
 */
public final class ItemSlot extends DataModule {
    /**
     * Filled by lookupValue("limits"), which reloads it on every call; getLimits loads it only
     * while it is null.
     */
    private RecordList limitList; //道具限定条件

    public ItemSlot() {
        this.clear();
    }

    public ItemSlot(InputStream in, StringTable table) throws IOException {
        super(in, table);
    }

    /**
     * 获取道具
     */
    public final DataModule getItem() {

        // An "item" object carried by the slot takes precedence over any cache lookup.
        DataModule item = (DataModule) getObject("item");
        if (item != null) {
            return item;
        }
        String cate = getString2("cate");
        // A slot with no category resolves to an empty placeholder, not null.
        if ("".equals(cate)) {
            return new GameItem();
        }
        int id = getInt2("id");
        if ("equp".equals(cate)) {
            // Each category has its own cache keyed by the Integer id. An unknown category or a
            // missing id leaves item null, which becomes a placeholder below.
            item = (DataModule) PlayerScreen.firstCache.get(new Integer(id));
        } else if ("prop".equals(cate)) {
            item = (DataModule) PlayerScreen.secondCache.get(new Integer(id));
        } else if ("skil".equals(cate)) {
            item = (DataModule) PlayerScreen.thirdCache.get(new Integer(id));
        } else if ("stone".equals(cate)) {
            item = (DataModule) PlayerScreen.fourthCache.get(new Integer(id));
        } else if ("lvsk".equals(cate)) {
            item = (DataModule) PlayerScreen.fifthCache.get(new Integer(id));
        } else if ("fmla".equals(cate)) {
            item = (DataModule) PlayerScreen.sixthCache.get(new Integer(id));
        }
        if (item == null) {
            return new GameItem();
        }
        return item;
    }

    /** The held item's name (quick-use rows, the shop's sell tip); "" for an empty slot. */
    public final String getLabel() {
        DataModule item = getItem();
        // getItem never returns null, so checking the empty flag is enough here.
        return item.empty ? "" : item.getName();
    }

    public final int getItemId() {
        DataModule item = getItem();
        if (item != null && item.empty == false) {
            return item.getId();
        }
        // -1 means the slot holds no real item.
        return -1;
    }

    public final String getItemText() {
        DataModule item = getItem();
        if (item != null && item.empty == false) {
            return item.getName();
        }
        return "";
    }

    /**
     * 刷新图标属性
     */
    public final void refresh() {
        // Fires every key the slot's lookup may answer, including "xnum", which is derived from
        // "num".
        fireProperty("index");
        fireProperty("icon");
        fireProperty("_bg");
        fireProperty("num");
        fireProperty("xnum");
        fireProperty("name");
        fireProperty("pnum");
        fireProperty("cate");
    }

    /**
     * 重写父类属性访问方法
     */
    public final Object lookupValue(String key) {
        // An empty slot answers only "_bg" ("itbg1") and returns null for everything else, without
        // delegating to an item.
        if (this.empty) {
            if ("_bg".equals(key)) {
                return "itbg1";
            }
            return null;

        } else if ("_bg".equals(key)) {
            // Wear prefers the item's values and falls back to the slot's own when the item
            // reports -1. Example: item wearcur -1, slot wearcur 8 and wearmax 100 give 8 <= 10,
            // so the mark is "itbgr".
            int wearcur = getItem().getInt2("wearcur") == -1 ? getInt2("wearcur") : getItem().getInt2("wearcur");
            int wearmax = getItem().getInt2("wearmax") == -1 ? getInt2("wearmax") : getItem().getInt2("wearmax");
            if (wearcur != -1 && wearmax != -1 && wearcur <= wearmax / 10) return "itbgr";

            // The colour code likewise comes from the item unless it is empty, in which case the
            // slot's own "color" is used.
            String mark = "".equals(getItem().getString2("color")) ?
                    ("".equals(getString2("color")) ? "" : getString2("color"))
                    : getItem().getString2("color");
            if ("orage".equals(mark))
                mark = "itbgo";
            else if ("purpl".equals(mark))
                mark = "itbgp";
            else if ("blue".equals(mark))
                mark = "itbgb";
            else if ("green".equals(mark))
                mark = "itbgg";
            else
                mark = "itbg";
            return mark;
        } else if ("xnum".equals(key)) {
            // Shows the count with an "x" prefix, e.g. "x5".
            return "x" + getShort("num");

        } else if ("index".equals(key)) {
            return super.lookupValue(key);

        } else if ("id".equals(key)) {
            if (isTypeOf("sitm")) {
                return getObject("id") + "";
            } else {
                return super.lookupValue(key);
            }

        } else if ("icon".equals(key)) {
            // Only "sitm" rows load their own icon; other rows reach the final delegation to the
            // item.
            if (isTypeOf("sitm")) { //系统道具
                return ModelCache.INSTANCE.loadAndCache(getString2("icon") + ".cpng");
            }

        } else if (("pnum".equals(key) || "cate".equals(key)) && isTypeOf("sitm")) {
            // a stock row's price and its currency's name are the row's own, not the item's
            return "pnum".equals(key) ? super.lookupValue(key) : ChannelType.globalType.getAttr(getString2(key), "name");

        } else if ("limits".equals(key)) {   //道具限定列表
            // Re-reads the "limits" rows on every call and keeps them for getLimits.
            limitList = ((TableReader) getModule("limits")).getRows();
            return limitList;
        }
        return getItem().lookupValue(key);
    }

    /**
     * 取得限定列表
     */
    public final RecordList getLimits() {
        if (limitList == null) {
            limitList = (RecordList) lookupValue("limits");
        }
        return limitList;
    }

}
