/*
 * A pet or player unit record that feeds the UI. lookupValue turns UI keys into derived text, star
 * lists, skill-slot layouts and skill lists. Four skill slots are driven by the flags "s0".."s3"
 * and the keys in skillKeys; loadSkillSlots rebuilds copies of them for the other methods.
 * refreshItems and refreshItemsWithEquip rebuild the shared bagItems vector from passive ("bdjn")
 * skill effects and, in the second case, from worn equipment. The item packs must be given through
 * setSlots before getSlot, findItem, setSlot or newPack are called.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PetUnit extends DataModule {

    /**
     * Built once by getSkills from the "weqps" table rows and then cached; refreshItemsWithEquip
     * reads equipment rows from it.
     */
    private RecordList skills;
    /**
     * The item packs. Index 0 is the main bag used by findItem and newPack.
     */
    private RecordList slots;
    /**
     * Replaced with a new list on each loadSkillSlots call, so it only holds the most recent
     * snapshot.
     */
    private RecordList petSlots;

    /**
     * Shown as text through the "cpoint" key.
     */
    public int points = 0;
    public String bookName = "";
    /**
     * Filled on the first "bkmes" lookup with a text for pets or for roles when it is still empty.
     */
    public String bookMessage = "";

    public Vector activeEffects = new Vector();
    public Vector selfEffects = new Vector();
    public Vector newEffects = new Vector();
    public Vector appliedEffects = new Vector();
    /**
     * Rebuilt from scratch by both refresh methods; getBagItems hands out this same vector.
     */
    public Vector bagItems = new Vector();

    /**
     * Sixteen equipment column names. refreshItemsWithEquip reads them in this order from the
     * chosen equipment row, so it also fixes the order of equipment effects.
     */
    public static final String[] equipSlots = { "head", "bosom", "leg", "feet", "glove", "wrist", "waist", "shldr", "lhand", "rhand", "lring", "rring", "lear", "rear", "neck", "fash" };

    public PetUnit() {
        this.clear();
    }
    
    public PetUnit(InputStream stream, StringTable table) throws IOException {
        super(stream, table);
    }

    /**
     * On the first call, every column typed "equp" that holds no value gets a new GameItem, so
     * each equipment column of each row holds an item object afterwards. Later calls return the
     * cached list without re-reading the table.
     */
    public final RecordList getSkills() {
        if (this.skills == null) {
            this.skills = ((TableReader) this.getModule("weqps")).getRows();
            RecordList list = this.skills;
            Node skillNode = list.getFirst();
            while (skillNode != null) {
                DataModule rowData = (DataModule) skillNode;
                int columnCount = rowData.definition.size();
                for (int i = 0; i < columnCount; ++i) {
                    String columnName = rowData.definition.getKey(i);
                    if ("equp".equals(rowData.definition.get(i, "type")) && rowData.getObject(columnName) == null) {
                        rowData.setModule(columnName, new GameItem());
                    }
                }
                skillNode = skillNode.getNext();
            }
        }
        return this.skills;
    }

    public final String getSex() {
        return this.getString2("sex");
    }

    /**
     * Searches only the first pack. The index argument is never read; a match needs an item of the
     * given type with the given item id. Returns null when nothing matches.
     */
    public final ItemSlot findItem(int index, int itemId, String type) {
        // Needs setSlots to have been called, because pack 0 is read from the slot list.
        RecordList items = this.getSlot(0).getItems();

        ItemSlot slot;
        for (Node node = items.getFirst(); node != null; node = node.getNext()) {
            slot = (ItemSlot) node;
            // The null check on getItem comes first, so slots without an item are skipped before
            // the type test.
            if (slot.getItem() != null && slot.getItem().isTypeOf(type) && slot.getItemId() == itemId) {
                return slot;
            }
        }

        slot = null;
        return slot;
    }

    public final void setSlots(RecordList slots) {
        this.slots = slots;
    }

    public final RecordList getSlots() {
        return this.slots;
    }

    /**
     * The cast assumes each element of the slot list is an ItemPack.
     */
    public final ItemPack getSlot(int index) {
        return ((ItemPack) this.slots.get(index));
    }

    public final ItemPack getMainSlot() {
        return this.getSlot(0);
    }

    /**
     * The pack object at this index stays in the list. It is switched to filter mode 1 and then
     * takes its contents from the given pack.
     */
    public final void setSlot(int index, ItemPack pack) {
        this.getSlot(index).setFilterMode(1);
        this.getSlot(index).copyPack(pack);
    }

    /**
     * A missing or empty "state" counts as resting; otherwise only the exact value "rest" does, so
     * "fight" gives false.
     */
    public final boolean isResting() {
        String state;
        if ((state = this.getString2("state")) == null || "".equals(state)) {
            return true;
        } else {
            return "rest".equals(this.getString2("state")) ? true : false;
        }
    }

    /**
     * True only for a "bind" value of exactly 1; any other value, including 2, gives false.
     */
    public final boolean isBound() {
        return 1 == this.getInt2("bind") ? true : false;
    }

    /**
     * Keys not handled here go to the superclass lookup.
     */
    @Override
    public final Object lookupValue(String key) {
        // An empty unit answers nothing, so the empty branch inside "icon" below is never reached.
        // Non-pet icons fall through to the keys below and finally to the superclass.
        // "vpet" tells a pet cell from an empty one (pet list and warehouse padding).
        if ("vpet".equals(key)) {
            return this.empty ? "false" : "true";
        }
        if (this.empty) {
            return null;
        } else if ("icon".equals(key)) {
            if (this.empty) {
                return ModelCache.INSTANCE.getModel(this.getString2("icon") + ".cpng").getImage();
            } else {
                // A pet's icon is the fixed "pro_11.cpng" model object rather than an image, and a
                // non-pet's icon drops through to the later keys.
                if (isTypeOf("pet")) {
                    AbstractModel resource = ModelCache.INSTANCE.loadAndCache("pro_11.cpng");
                    return resource;
                }
            }
        }

        if ("pt1".equals(key)) {
            // Lists the attribute rows whose "team" column is "1"; "t1" below uses the attack
            // layout for team "2".
            return this.getAttrText("team", "1").iterate(null);
        } else if ("pctr".equals(key)) {
            // Returns the unit itself, so the view can bind to its fields directly.
            return this;
        } else if ("t1".equals(key)) {
            return this.buildAttackInfo("team", "2").iterate(null);
        } else if ("pskil".equals(key)) {
            return this.buildSkillSlots(9).iterate(null);
        } else if ("prcet".equals(key)) {
            int exp = this.getInt2("exp");
            int maxExp = this.getInt2("mxexp");
            // Integer division gives a positive result once exp reaches mxexp, for example 150 /
            // 120 = 1, and this caps the display at "100%". A zero "mxexp" throws
            // ArithmeticException here.
            if (exp / maxExp > 0) {
                return "100%";
            }

            // Truncates toward zero. Example: exp 37 and mxexp 120 give 3700 / 120 = 30, so the
            // text is "30%".
            return String.valueOf(new StringBuffer().append(exp * 100 / maxExp).append("%"));
        } else if ("pthp".equals(key)) {
            return formatDecimal(this.getInt2("hp"), this.getInt2("maxhp"), 4, 3);
        } else if ("ptmp".equals(key)) {
            return formatDecimal(this.getInt2("mp"), this.getInt2("maxmp"), 4, 3);
        } else if ("ptexp".equals(key)) {
            return formatDecimal(this.getInt2("exp"), this.getInt2("mxexp"), 4, 3);
        } else if ("amt".equals(key)) {
            String animationName = this.getString2("amt");
            // Pets look up the animation by name in the "mt_" group and others by the plain name.
            // Either way a new Animation is built around the cached one on each lookup.
            return (Animation)(isTypeOf("pet") ? new Animation((Animation) ModelCache.INSTANCE.getGroupModel("mt_", animationName, false), false) : new Animation((Animation) ModelCache.INSTANCE.getModel(animationName), false));
        } else if ("level".equals(key)) {
            // The star count comes from "sgra", for example 3 stars for grade 3.
            int grade = this.getInt2("sgra");
            this.getInt2("msgra");
            DataProvider levelMap = new DataProvider();
            addStars(grade, "level", levelMap);

            return levelMap.getCell("level").iterate(null);
        } else {
            String field;
            if ("cpoint".equals(key)) {
                return String.valueOf(this.points);
            } else if ("tmes".equals(key)) {
                StringBuffer buffer;
                StringBuffer target = buffer = new StringBuffer();
                field = "gmap";
                // The text has the form "<gmap label>:<gmap value><br/><desc label>:<desc value>",
                // with each label taken from the field's "name" attribute.
                StringBuffer continued = target.append(this.getAttr(field, "name")).append(":").append(this.getString2(field)).append("<br/>");
                field = "desc";
                continued.append(this.getAttr(field, "name")).append(":").append(this.getString2(field));
                
                return buffer.toString();
            } else if ("bkna".equals(key)) {
                return bookName;
            } else if ("bkmes".equals(key)) {
                // The default is stored, so it stays in place until bookName or bookMessage are
                // set again from outside.
                if ("".equals(bookMessage)) {
                    if (isTypeOf("pet")) {
                        bookMessage = Game.getString("BATTTLE_NOSKILL_PET");
                    } else {
                        bookMessage = Game.getString("BATTTLE_NOSKILL_ROLE");
                    }
                    return bookMessage;
                }
                return bookMessage;
            } else if ("bskl".equals(key)) {
                // Pets read their own four slots; players read the current PlayerScreen's skill
                // list.
                RecordList list;
                if (isTypeOf("pet")) {
                    list = this.loadSkillSlots();
                } else {
                    list = PlayerScreen.current.getSkills();
                }
                RecordList learned = new RecordList();
                Node node = list.getFirst();
                while (node != null) {
                    GameItem skill;
                    // only learned skills that are not of the "bdjn" type
                    if (((skill = (GameItem) node).getInt2("lever") > 0)
                        && !"bdjn".equals(skill.getString2("type"))) {
                        GameItem copy = new GameItem();
                        // Copies are returned so that changes in the view do not touch the source
                        // skill list.
                        copy.copyFrom(skill);
                        learned.add(copy);
                    }
                    node = node.getNext();
                }

                return learned.iterate(null);
            }

            return super.lookupValue(key);
        }
    }

    /**
     * Binds one star cell per count under the key, alternating plain and mirrored. Example: count
     * 3 gives plain, mirrored, plain. A zero or negative count still binds a single empty
     * provider, so the key always exists.
     */
    private static void addStars(int count, String key, DataProvider target) {
        for(int i = 0; i < count; ++i) {
            DataProvider star = new DataProvider();
            if (i % 2 == 0) {
                star.setValue("star", "ui_star.cpng");
                star.setValue("mirr", "");
            } else {
                star.setValue("star", "ui_star.cpng");
                star.setValue("mirr", "mirror");
            }

            target.bindCell(key, star);
        }

        if (count <= 0) {
            target.bindCell(key, new DataProvider());
        }

    }

    /**
     * The live vector; it only changes when one of the refresh methods runs.
     */
    public final Vector getBagItems() {
        return this.bagItems;
    }

    /**
     * Clears bagItems and then adds each passive effect followed by its chain of linked children,
     * so every chain stays directly after its head.
     */
    public final void refreshItems() {
        this.bagItems.removeAllElements();
        RecordList effectChain = (RecordList)this.collectItems();
        Node effect = effectChain.getFirst();
        EffectEntry entry;
        Vector children;
        while(effect != null) {
            entry = (EffectEntry)effect;
            this.bagItems.addElement(entry);
            children = entry.collectChildren(entry);
            int count = children.size();

            for(int i = 0; i < count; ++i) {
                this.bagItems.addElement(children.elementAt(i));
            }

            effect = effect.getNext();
        }

    }

    /**
     * Works like refreshItems and then adds effects from worn equipment. All skill effects and
     * their chains come first, and the equipment effects follow in equipSlots order.
     */
    public final void refreshItemsWithEquip() {
        this.bagItems.removeAllElements();
        RecordList effectChain = this.collectItems();
        Node effect = effectChain.getFirst();
        EffectEntry entry;
        Vector children;
        while(effect != null) {
            entry = (EffectEntry)effect;
            this.bagItems.addElement(entry);
            children = entry.collectChildren(entry);
            int count = children.size();

            for(int i = 0; i < count; ++i) {
                this.bagItems.addElement(children.elementAt(i));
            }

            effect = effect.getNext();
        }
        
        RecordList equipEffects = new RecordList();
        // "eqiue" selects which row of getSkills holds the equipment set in use.
        byte equipIndex = this.getByte("eqiue");
        int slotCount = equipSlots.length;
        
        for(int slot = 0; slot < slotCount; slot++) {
            // getModule can return null for a missing column; such slots are skipped below.
            DataModule equip = ((DataModule) this.getSkills().get(equipIndex)).getModule(equipSlots[slot]);
            if (equip != null) {
                // only worn equipment contributes its effects
                if (!equip.empty && ((GameItem) equip).getInt2("wearcur") > 0) {
                    Node node = ((GameItem) equip).getEffects().getFirst();

                    while(node != null) {
                        EffectEntry copy = new EffectEntry();
                        // Each equipment effect is copied into a new EffectEntry, so bagItems
                        // never holds the item's own effect records.
                        copy.copyFrom((DataModule)((EffectEntry)node));
                        equipEffects.add(copy);
                        node = node.getNext();
                    }
                }
            }
        }

        for(Node node = equipEffects.getFirst(); node != null; node = node.getNext()) {
        	this.bagItems.addElement(node);
        }
    }

    /**
     * Only skills typed "bdjn" contribute. Each of their effects is copied into a new EffectEntry,
     * and all other skill types add nothing.
     */
    private RecordList collectItems() {
        RecordList result = new RecordList();
        RecordList source;
        if (this.isTypeOf("pet")) {
            source = this.loadSkillSlots();
        } else {
            source = PlayerScreen.current.getSkills();
        }

        for (Node node = source.getFirst(); node != null; node = node.getNext()) {
            GameItem skill = (GameItem) node;
            if ("bdjn".equals(skill.getString2("type"))) {
                for (Node child = skill.getEffects().getFirst(); child != null; child = child.getNext()) {
                    EffectEntry entry = new EffectEntry();
                    entry.copyFrom((DataModule)((EffectEntry)child));
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Always builds four new GameItems. Slot i copies the module under skillKeys[i] only when byte
     * "s"+i is 1 and that module exists. Example: "s2" is 1 and "tbsl2" is stored, so slot 2 is
     * filled; otherwise the slot stays a blank GameItem.
     */
    private RecordList loadSkillSlots() {
        this.petSlots = new RecordList();

        for(int i = 0; i < 4; ++i) {
            DataModule stored;
            GameItem slot = new GameItem();
            if (this.getByte(new StringBuffer().append("s").append(i).toString()) == 1) {
                if ((stored = (DataModule)this.getObject(skillKeys[i])) != null) {
                    slot.copyFrom(stored);
                }
            }

            this.petSlots.add(slot);
        }

        return this.petSlots;
    }
    
    /**
     * Storage key per slot index: slot 0 uses "skil", slots 1 to 3 use "tbsl1" to "tbsl3".
     */
    private static final String[] skillKeys = {
            "skil","tbsl1","tbsl2","tbsl3"};

    /**
     * Returns null when no slot matches.
     */
    public final GameItem findSkillById(int id) {
        // Checks slots 0 to 3 in order and returns the first whose id matches. The result is a
        // copy from loadSkillSlots, so changing it does not change the stored skill.
        Event slots = this.loadSkillSlots().iterate(this);

        while(slots.hasNext()) {
            GameItem skill = (GameItem)slots.next();
            if (id == skill.getId()) {
                return skill;
            }
        }

        return null;
    }

    /**
     * Sets flag "sN" so that the slot is seen as filled, and stores a copy of source under that
     * slot's key.
     */
    public final void setSlotItem(int index, DataModule source) {
        Event slots = this.loadSkillSlots().iterate(this);

        // The loop runs over the four slots only to find the matching index, so an index outside 0
        // to 3 changes nothing.
        for(int i = 0; i < slots.size(); ++i) {
            if (i == index) {
                String flagKey = new StringBuffer().append("s").append(i).toString();
                if (this.getByte(flagKey) != 1) {
                    this.props.setInt(flagKey, 1);
                }

                GameItem stored = new GameItem();
                stored.copyFrom(source);
                // Stores a copy, so later changes to source do not reach the slot.
                this.setModule(skillKeys[i], stored);
            }
        }

    }

    /**
     * Builds nine cells. Even cells 0, 2, 4, 6 and 8 are separators, and odd cells 1, 3, 5 and 7
     * map to skill slots 0 to 3. Example: cell 5 is slot 2, which uses "s2" and "tbsl2".
     */
    private RecordList buildSkillSlots(int slotCount) {
        RecordList result = new RecordList();
        int skillIndex = 0;

        for(int i = 0; i < 9; ++i) {
            GameItem slot = new GameItem();
            if (i % 2 != 0) {
                slot.setBoolean("cvis", false);
                slot.setBoolean("ivis", true);
                String flagKey = new StringBuffer().append("s").append(skillIndex).toString();
                // A flagged slot with no stored module gets neither a focus flag nor the empty
                // background.
                if (this.getByte(flagKey) == 1) {
                    DataModule stored;
                    if ((stored = (DataModule)this.getObject(skillKeys[skillIndex])) != null) {
                        slot.setBoolean("fous", true);
                        slot.copyFrom(stored);
                    }
                } else {
                    slot.setBoolean("fous", false);
                    slot.setValue("icon2", ModelCache.INSTANCE.getModel("ui_skbg.cpng").getImage());
                }

                ++skillIndex;
            } else {
                slot.setBoolean("fous", false);
                slot.setBoolean("cvis", true);
                slot.setBoolean("ivis", false);
            }

            result.add(slot);
        }

        return result;
    }

    /**
     * Each definition row whose column equals match yields an entry with "name", "value" and
     * "enbd". A row with a "state" column also gets a star bar: the maximum comes from the field
     * named in "max" and the fill level from the field named in "state". Example: max 5 and
     * current 2 give filled, filled-mirrored, empty, empty-mirrored, empty. When max is 0, no
     * stars are bound.
     */
    public final RecordList getAttrText(String column, String match) {
        RecordList result = new RecordList();

        for(int row = 0; row < this.definition.size(); ++row) {
            String key = this.definition.getKey(row);
            String group = this.definition.get(row, column);
            String maxKey = this.definition.get(row, "max");
            String stateKey = this.definition.get(row, "state");
            if (group != null && group.equals(match)) {
                String rowKey;
                DataProvider entry;
                (entry = new DataProvider()).setValue("name", this.definition.get(row, "name"));
                if (stateKey != null && !stateKey.equals("")) {
                    int current = 0;
                    int max = 0;

                    for(int i = 0; i < this.definition.size(); ++i) {
                        if ((rowKey = this.definition.getKey(i)).equals(maxKey)) {
                            max = this.getInt2(rowKey);
                            break;
                        }
                    }

                    if (max != 0) {
                        for(int i = 0; i < this.definition.size(); ++i) {
                            if ((rowKey = this.definition.getKey(i)).equals(stateKey)) {
                                current = this.getInt2(rowKey);

                                for(int star = 0; star < max; ++star) {
                                    DataProvider starMap = new DataProvider();
                                    if (star % 2 == 0) {
                                        if (star < current) {
                                            starMap.setValue("star", "ui_star.cpng");
                                            starMap.setValue("mirr", "");
                                        } else {
                                            starMap.setValue("star", "ui_star1.cpng");
                                            starMap.setValue("mirr", "");
                                        }
                                    } else if (star < current) {
                                        starMap.setValue("star", "ui_star.cpng");
                                        starMap.setValue("mirr", "mirror");
                                    } else {
                                        starMap.setValue("star", "ui_star1.cpng");
                                        starMap.setValue("mirr", "mirror");
                                    }

                                    entry.bindCell("level", starMap);
                                }
                            }
                        }
                    }
                }

                String value;
                // An empty value shows the fixed placeholder text. "faof" and "cntry" hold codes
                // that are turned into names through the ChannelType tables.
                if ("".equals(value = this.formatValue(key))) {
                    entry.setValue("value", "无");
                } else if ("faof".equals(key)) {
                    entry.setValue("value", ChannelType.fatType.getAttr(value, "name"));
                } else if ("cntry".equals(key)) {
                    entry.setValue("value", ChannelType.globalType.getAttr(value, "name"));
                } else {
                    entry.setValue("value", value);
                }

                entry.setValue("enbd", this.getValue("enbd"));
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Rows are matched as in getAttrText. The minimum is only kept if the "miatt" row comes before
     * "maatt" in definition order. Example: 12 and 20 give one entry with the value "12-20" under
     * a fixed name.
     */
    public final RecordList buildAttackInfo(String column, String match) {
        RecordList result = new RecordList();
        StringBuffer attack = new StringBuffer();

        for(int row = 0; row < this.definition.size(); ++row) {
            String key = this.definition.getKey(row);
            String text;
            if ((text = this.definition.get(row, column)) != null && text.equals(match)) {
                DataProvider entry = new DataProvider();
                text = this.definition.get(row, "name");
                int rate;
                int scale;
                // "miatt" and "maatt" are merged into a single "min-max" attack entry
                if (key.equals("miatt")) {
                    attack.append(this.formatValue(key)).append("-");
                } else if (key.equals("maatt")) {
                    attack.append(this.formatValue(key));
                    entry.setValue("name", "\u653b\u51fb");
                    entry.setValue("value", attack.toString());
                    result.add(entry);
                } else if (key.equals("rblow")) {
                    // If the unit holds no "rblow" value, formatValue gives "" and parseInt throws
                    // NumberFormatException.
                    rate = Integer.parseInt(this.formatValue(key));
                    scale = 100;
                    String percent = new StringBuffer().append(formatDecimal(rate, scale, 2, 0)).append("%").toString();
                    entry.setValue("name", text);
                    entry.setValue("value", percent);
                    result.add(entry);
                } else {
                    entry.setValue("name", text);
                    entry.setValue("value", this.formatValue(key));
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * The field's value as display text (numbers in decimal); a field the unit does not hold
     * gives "".
     */
    private String formatValue(String key) {
        Object value = this.getObject(key);
        return value == null ? "" : value.toString();
    }

    /**
     * A fresh pack over the main bag for an item picker. It takes the main pack's fields and a
     * copy of each slot (empty slots stay empty), so the picker's filter mode and values leave
     * the shared pack and its slot list alone.
     */
    public final ItemPack newPack() {
        ItemPack main = this.getMainSlot();
        ItemPack pack = new ItemPack();
        pack.copyFrom(main);
        RecordList slots = new RecordList();
        for (Node node = main.getItems().getFirst(); node != null; node = node.getNext()) {
            ItemSlot copy = new ItemSlot();
            if (!((ItemSlot) node).empty) {
                copy.copyFrom((ItemSlot) node);
            } else {
                // an empty row shows no name: through its parent it read the pack's ("包裹")
                copy.setValue("name", "");
            }
            // The picker's rows read its action (psac) through the pack.
            copy.addParent(pack);
            slots.add(copy);
        }
        pack.setItems(slots);
        return pack;
    }
}
