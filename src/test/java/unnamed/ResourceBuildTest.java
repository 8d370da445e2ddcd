package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds the resources with tools/mkres.py and reads them back through the client's loaders.
 */
public class ResourceBuildTest {
    private static File out;

    @BeforeClass
    public static void buildResources() throws Exception {
        out = new File(System.getProperty("java.io.tmpdir"), "mkres-test-" + System.nanoTime());
        Process p = new ProcessBuilder("python3", "tools/mkres.py", out.getPath()).inheritIO().start();
        assertEquals("mkres.py exit code", 0, p.waitFor());
    }

    private static byte[] bytes(String name) throws IOException {
        InputStream in = new FileInputStream(new File(out, name));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    private static AbstractModel read(String name) throws IOException {
        return ModelCache.INSTANCE.fromBytes(bytes(name));
    }

    @Test
    public void propertiesTextBecomesTypedEntries() throws Exception {
        PropertyModel game = (PropertyModel) read("game.bprp");
        assertEquals("game.bprp", game.name);
        assertEquals(0x00ff00, Integer.parseInt(game.getString("petcl"), 16));
        String[] pstl = game.getStrings("pstl");
        assertEquals(6, pstl.length);
        for (int i = 0; i < pstl.length; i++) {
            assertTrue(pstl[i], game.getStrings(pstl[i]).length >= 2);
        }

        PropertyModel mobile = (PropertyModel) read("mobile.bprp");
        assertEquals(40, mobile.getInt("mt_"));
        assertEquals(1, mobile.encoding);
        int groups = 0;
        for (int i = 0; i < mobile.getKeys().size(); i++) {
            String key = (String) mobile.getKeys().elementAt(i);
            if (key.startsWith("role_")) {
                Integer.parseInt(mobile.getString(key));
                groups++;
            }
        }
        assertEquals(26, groups);

        PropertyModel pems = (PropertyModel) read("pems.bprp");
        for (int i = 0; i < pems.getMap().size(); i++) {
            assertTrue(pems.getMap().get("pems" + i) instanceof String);
        }
    }

    @Test
    public void csvTableKeepsRowsAndColumns() throws Exception {
        StringTable cmbl = (StringTable) read("cmbl.cxml");
        assertEquals(4, cmbl.size());
        assertEquals("1", cmbl.get("httpa", "id"));
        assertEquals("httpa", cmbl.getKey(1));
        assertEquals("", cmbl.get("high", "id"));
        assertNull(cmbl.get("httpa", "nosuchcolumn"));
    }

    @Test
    public void definitionFromPackReadsRecord() throws Exception {
        PackageModel pack = (PackageModel) read("mdata.pack");
        StringTable area = (StringTable) pack.getModel("area.cxml");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeInt(7);
        o.writeUTF("东区");
        DataModule record = new DataModule(new ByteArrayInputStream(buf.toByteArray()), area);
        assertEquals("area", record.typeCode);
        assertEquals(7, record.getId());
        assertEquals("东区", record.getName());
    }

    @Test
    public void recordsFollowEachOtherInOneStream() throws Exception {
        // A body that its reader does not consume fully (a trailing byte inside the record) must
        // not shift the record after it.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.writeInt(0x53505250);
        o.writeInt(4 + 4 + (2 + 6) + 3 + (4 + 1) + 4);
        o.writeUTF("a.bprp");
        o.write(new byte[] {1, 0, 0});
        o.writeInt(0);
        o.writeByte(99);
        o.writeInt(0x53454E44);
        o.write(bytes("cmbl.cxml"));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        PropertyModel first = (PropertyModel) ModelCache.INSTANCE.fromStream(in);
        assertEquals(0, first.getMap().size());
        StringTable second = (StringTable) ModelCache.INSTANCE.fromStream(in);
        assertEquals("cmbl.cxml", second.name);
        assertEquals(0, in.available());
    }

    @Test
    public void writtenPropertiesReadBack() throws Exception {
        PropertyModel user = PropertyModel.create("user.bprp");
        user.put("netset", "httpa");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        user.writeTo(new DataOutputStream(buf));
        PropertyModel back = (PropertyModel) ModelCache.INSTANCE.fromBytes(buf.toByteArray());
        assertEquals("user.bprp", back.name);
        assertEquals("httpa", back.getString("netset"));
    }
}
