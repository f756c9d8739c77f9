package bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.set;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The archive rules, through the game's own reader (Bundle.readObject) on
 * bytes built here: compact shorts, typed objects, slots and back-references (chained bundles first).
 */
public class ArchiveTest {

    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void boot() throws Exception {
        firstRun();
    }

    /** A compact short: 7 bits a byte above bit 0, bit 0 set when another byte follows; at most 3 bytes. */
    void cs(int v) {
        // Values from -64 to 63 take one byte. For example 64 takes two: 0x81, then 0x00.
        for (int part = 0; part < 2; part++) {
            boolean more = v >> 6 != 0 && v >> 6 != -1;
            out.write((v << 1 | (more ? 1 : 0)) & 0xFF);
            if (!more) {
                return;
            }
            v >>= 7;
        }
        // The third byte carries the remaining bits with bit 0 clear, since nothing follows it.
        out.write(v << 1 & 0xFF);
    }

    void bytes(int... b) {
        for (int x : b) {
            out.write(x);
        }
    }

    /** A base widget record: x, y, width, height, visible, style. */
    void base(int x, int y, int w, int h) {
        cs(x);
        cs(y);
        cs(w);
        cs(h);
        bytes(1, 0);
    }

    /** A reader over the bytes written, whose chained bundle holds the entries given. */
    Object reader(Object... chained) throws Exception {
        // The stream holds only what was written before this call.
        Object in = type("GameObject").getConstructor(type("Text"), int.class)
                .newInstance(statCall("GameObject", "textOf", "none"), 5);
        set(in, "stream", new ByteArrayInputStream(out.toByteArray()));
        set(in, "capacity", out.size());
        set(in, "bytesRead", 0);
        Object chain = type("Bundle").getConstructor(int.class).newInstance(1);
        set(chain, "values", chained);
        set(chain, "x", chained.length);
        // The chained bundle comes first among the children, so its entries are numbered before
        // the eight slots.
        Object r = type("Bundle").getConstructor(int.class).newInstance(1);
        Object[] children = (Object[]) java.lang.reflect.Array.newInstance(type("Bundle"), 1);
        children[0] = chain;
        set(r, "children", children);
        set(r, "childCount", 1);
        set(r, "input", in);
        set(r, "slots", new Object[8]);
        set(r, "z", 8);
        return r;
    }

    static Object next(Object reader) {
        // Each call reads one object under the game's lock.
        return locked(() -> call(reader, "readObject", (byte) 0, true, true));
    }

    @Test
    public void compactShortsTakeOneToThreeBytesAndKeepTheirSign() throws Exception {
        short[] values = {0, 1, -1, 63, -64, 64, -65, 8191, -8192, 8192, -8193, 32767, -32768};
        cs(0);
        bytes(25);
        cs(values.length);
        for (short v : values) {
            cs(v);
        }
        // Three header bytes, then 0, 1, -1, 63 and -64 in one byte each, four values in two bytes
        // and four in three.
        assertEquals(3 + 5 + 4 * 2 + 4 * 3, out.size());
        assertArrayEquals(values, (short[]) next(reader()));
    }

    @Test
    public void objectsAreReadByTypeAndReferredToByChainEntryThenSlot() throws Exception {
        cs(0); // new Text "abc" (slot 0)
        bytes(17);
        cs(4);
        bytes('a', 'b', 'c', 0);
        cs(2 + 2 + 0); // slot 0, after the chained bundle's 2 entries
        cs(2 + 1); // the chained bundle's entry 1
        cs(1); // null
        cs(0); // new group (slot 1) holding a new colour box (slot 2)
        bytes(1);
        base(5, 6, 100, 50);
        cs(0);
        cs(0);
        bytes(0, 0);
        cs(1);
        cs(0);
        bytes(2);
        base(1, 2, 10, 10);
        bytes(1);
        cs(-2048);
        cs(2 + 2 + 2); // slot 2: the box
        cs(0); // new int
        // The last four bytes, 0x075BCD15 read big-endian, are 123456789.
        bytes(0xFA, 0x07, 0x5B, 0xCD, 0x15);
        // Two chained entries: the second 2 in the references above.
        Object r = reader("A", "B");
        Object text = next(r);
        assertEquals("abc", text(text));
        assertSame(text, next(r));
        assertEquals("B", next(r));
        assertNull(next(r));
        Object group = next(r);
        Object box = next(r);
        assertEquals(List.of(5, 6, 100, 50, 1, 2, 10, 10), List.of(get(group, "x"), get(group, "y"), get(group, "width"),
                get(group, "height"), get(box, "x"), get(box, "y"), get(box, "width"), get(box, "height"))
                .stream().map(v -> ((Number) v).intValue()).toList());
        assertSame(box, get(group, "firstChild"));
        assertSame(group, get(box, "parent"));
        assertTrue((Boolean) get(box, "visible"));
        assertEquals(123456789, next(r));
    }
}
