package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The item picker's pack (PetUnit.newPack, used by ChatHandler.openPopupWithArg) is laid over the
 * main bag without touching it.
 */
public class PetUnitPackTest {

    private static ItemSlot slot(int index, int num) {
        ItemSlot slot = new ItemSlot();
        slot.empty = false;
        slot.setInt2("index", index);
        slot.setInt2("num", num);
        return slot;
    }

    @Test
    public void pickerPackCopiesTheMainBagAndLeavesItAlone() {
        // A 3-slot bag holding 5 of something at index 1.
        ItemPack bag = new ItemPack((short) 0, 3);
        ItemSlot held = slot(1, 5);
        bag.bindCell("itmzs", held);
        RecordList packs = new RecordList();
        packs.add(bag);
        PetUnit role = new PetUnit();
        role.setSlots(packs);
        RecordList bagSlots = bag.getItems();

        ItemPack picker = role.newPack();
        picker.setFilterMode(2);
        picker.setValue("psac", "cnmo");

        RecordList slots = picker.getItems();
        assertEquals(3, slots.size());
        assertTrue(((ItemSlot) slots.get(0)).empty);
        assertTrue(((ItemSlot) slots.get(2)).empty);
        ItemSlot copy = (ItemSlot) slots.get(1);
        assertNotSame(held, copy);
        assertFalse(copy.empty);
        assertEquals(5, copy.getInt2("num"));
        assertEquals(1, copy.getInt2("index"));
        // The picker reports the bag's capacity of 3 under "capc".
        assertEquals(3, picker.getInt2("capc"));

        // The bag keeps its own slot list, slot and values.
        assertSame(bagSlots, bag.getItems());
        assertSame(held, bag.getItems().get(1));
        // "psac" was set on the picker only and does not reach the bag.
        assertNull(bag.getValue("psac"));
    }
}
