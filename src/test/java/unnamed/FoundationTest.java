package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class FoundationTest {

    /** A bare list element. */
    static final class Item implements Node {
        final int value;
        private Node next;
        private Node prev;

        Item(int value) {
            this.value = value;
        }

        public Node getNext() {
            return next;
        }

        public void setNext(Node node) {
            next = node;
        }

        public Node getPrev() {
            return prev;
        }

        public void setPrev(Node node) {
            prev = node;
        }
    }

    private static String forward(RecordList list) {
        StringBuffer sb = new StringBuffer();
        for (Node n = list.getFirst(); n != null; n = n.getNext()) {
            sb.append(((Item) n).value);
        }
        return sb.toString();
    }

    private static String backward(RecordList list) {
        StringBuffer sb = new StringBuffer();
        for (Node n = list.getLast(); n != null; n = n.getPrev()) {
            sb.append(((Item) n).value);
        }
        return sb.toString();
    }

    @Test
    public void insertNextToAnchorsKeepsBothDirectionsInStep() {
        RecordList list = new RecordList();
        Item one = new Item(1), two = new Item(2), three = new Item(3);
        list.add(one);
        list.add(three);
        list.insert(two, one, true);
        list.insert(new Item(0), one, false);
        list.insert(new Item(4), three, true);
        assertEquals("01234", forward(list));
        assertEquals("43210", backward(list));
        assertEquals(5, list.size());
        assertEquals(4, ((Item) list.getLast()).value);
        assertSame(two, list.get(2));
        assertNull(list.get(5));
    }

    @Test
    public void removeRelinksEndsAndIgnoresStrangers() {
        RecordList list = new RecordList();
        Item a = new Item(1), b = new Item(2), c = new Item(3);
        list.add(a);
        list.add(b);
        list.add(c);
        list.remove(a);
        list.remove(c);
        assertEquals("2", forward(list));
        assertEquals("2", backward(list));
        assertFalse(list.remove(new Item(9)));
        assertFalse(list.remove(a));
        assertEquals(1, list.size());
        list.remove(b);
        assertTrue(list.isEmpty());
        assertNull(list.getFirst());
        assertNull(list.getLast());
    }

    @Test
    public void eventKeepsMatchesAndTakesNewNodesOnlyOnReset() {
        RecordList list = new RecordList();
        for (int i = 1; i <= 5; ++i) {
            list.add(new Item(i));
        }
        Evaluator odd = new Evaluator() {
            public int evaluate(Object value) {
                return ((Item) value).value % 2;
            }
        };
        Event event = list.iterate(odd);
        assertEquals(3, event.size());
        event.getList().add(new Item(7));
        assertEquals(3, event.size());
        StringBuffer seen = new StringBuffer();
        while (event.hasNext()) {
            seen.append(((Item) event.next()).value);
        }
        assertEquals("135", seen.toString());
        assertNull(event.next());
        event.reset();
        assertEquals(4, event.size());
        assertSame(list, event.getList());
        assertEquals(6, list.iterate(null).size());
    }

    @Test
    public void splitKeepsEmptyPieces() {
        String[] parts = StringUtil.split("[a]b[", '[');
        assertArrayEquals(new String[] {"", "a]b", ""}, parts);
        assertArrayEquals(new String[] {"pxyurl", "h:1/p"}, StringUtil.split("pxyurl=h:1/p", "="));
        assertArrayEquals(new String[] {"x"}, StringUtil.split("x", ','));
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a::b", "::"));
    }

    @Test
    public void formatTimeFillsTheLogPattern() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        c.set(Calendar.SECOND, 3);
        c.set(Calendar.MILLISECOND, 42);
        long millis = c.getTime().getTime();
        assertEquals("09:05:03:042", StringUtil.formatTime("HH:mm:ss:ms", millis));
        assertEquals("[09]", StringUtil.formatTime("[HH]", new Date(millis).getTime()));
    }

    @Test
    public void fixedPointLayoutSums() {
        // BoxLayout2: half of 200 px.
        assertEquals(100, Ints.toInt(Ints.multiply(Ints.toFixed(200), Ints.parse("0.5"))));
        // Component tiling: 50 px over 16 px tiles needs 4 tiles; an exact fit needs no extra one.
        assertEquals(4, Ints.toInt(Ints.ceil(Ints.divide(50, 16))));
        assertEquals(3, Ints.toInt(Ints.ceil(Ints.divide(48, 16))));
        // ScrollPanel: knob share of the free track.
        assertEquals(30, Ints.multiply(Ints.proportion(1, 2), Ints.multiply(80, Ints.RANGE - Ints.proportion(1, 4))));
        // SliderItem: pointer 30 of 120 px is a quarter, same for fixed and plain arguments.
        assertEquals(Ints.ONE / 4, Ints.divide(Ints.toFixed(30), Ints.toFixed(120)));
        assertEquals(Ints.ONE / 4, Ints.divide(25, 100));
        // ScrollLayoutPanel: a fraction of a pixel range, kept inside it.
        assertEquals(20, Ints.clamp(Ints.ONE / 4, 80));
        assertEquals(80, Ints.clamp(2 * Ints.ONE, 80));
    }

    @Test
    public void fixedPointTextAndRounding() {
        assertTrue(Ints.parse("1.1") > Ints.ONE);
        assertEquals(1, Ints.toInt(Ints.parse("1.1")));
        assertEquals(-Ints.ONE / 4, Ints.parse("-0.25"));
        assertEquals(".5 reads like 0.5", Ints.ONE / 2, Ints.parse(".5"));
        assertEquals("0.25", Ints.toText(Ints.parse("0.25")));
        assertEquals("3", Ints.toText(Ints.toFixed(3)));
        assertEquals("1.1", Ints.toText(Ints.parse("1.1")));
        assertEquals(Ints.toFixed(2), Ints.round(Ints.parse("1.5")));
        assertEquals(Ints.toFixed(1), Ints.round(Ints.parse("1.49")));
    }

    @Test
    public void groupSizesReadsNumbersAsTextAndCopiesApart() {
        GroupSizes values = new GroupSizes(new String[] {"id", "name"});
        values.setInt("id", (short) 300);
        values.setValue("name", "x");
        assertEquals(300, values.getInt("id"));
        assertEquals("300", values.getString("id"));
        assertEquals(0, values.getInt("none"));
        assertEquals(0, values.getInt("group"));
        GroupSizes copy = (GroupSizes) values.copy();
        copy.setInt("id", 1);
        assertEquals(300, values.getInt("id"));
        assertEquals("x", copy.getString("name"));
        values.clear();
        assertNull(values.getObject("name"));
    }

    @Test
    public void messageQueueWithACapacityDropsTheOldest() {
        MessageQueue buffer = new MessageQueue(2);
        buffer.enqueue("a");
        buffer.enqueue("b");
        buffer.enqueue("c");
        assertArrayEquals(new Object[] {"b", "c"}, buffer.snapshot());
    }
}
