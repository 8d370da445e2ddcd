/*
 * Exposes mail fields to the display as computed values: the flags become icon images, the "pack"
 * table becomes its row list, "mpg" a fixed list of attachment slots and "stime" a shortened time.
 * Other keys fall back to stored fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MailModule
extends DataModule {
    public MailModule(InputStream inputStream, StringTable stringTable) 
    throws IOException {
        super(inputStream, stringTable);
    }

    public final Object lookupValue(String string) {
        if ("read".equals(string)) {
            return ModelCache.INSTANCE.getModel(this.isFieldZero("read") ? "ui_mured.cpng" : "ui_mread.cpng").getImage();
        }
        if ("ibag".equals(string)) {
            if (this.isFieldZero("ibag")) {
                // No attachment icon is shown when the "ibag" byte is zero.
                return null;
            }
            return ModelCache.INSTANCE.getModel("ui_pagi.cpng").getImage();
        }
        if ("pack".equals(string)) {
            return ((TableReader)this.getObject(string)).getRows();
        }
        if ("mpg".equals(string)) {
            // always five attachment slots, padded with empty ones
            RecordList packList = (RecordList)this.lookupValue("pack");
            RecordList recordList = new RecordList();
            int n = 0;
            while (n < 5) {
                if (n < packList.size()) {
                    ItemSlot itemSlot = new ItemSlot();
                    // Each slot is a new ItemSlot filled by copyFrom, so the view does not hold
                    // the pack's own slot objects.
                    itemSlot.copyFrom((ItemSlot)packList.get(n));
                    recordList.add(itemSlot);
                } else {
                    recordList.add(new ItemSlot());
                }
                ++n;
            }
            return recordList.iterate(null);
        }
        if ("stime".equals(string)) {
            // Requires a time string of at least eight characters and keeps its first eight.
            return this.getString2("time").substring(0, 8);
        }
        if ("send".equals(string)) {
            return this.getString2("send");
        }
        return super.lookupValue(string);
    }

    public final void onFieldChanged(String string) {
        this.fireProperty(string);
    }

    public final boolean isFieldZero(String string) {
        // The byte cast keeps only the low eight bits, so a stored 256 also counts as zero.
        if (0 == this.getByte(string)) {
            return true;
        }
        return false;
    }
}
