package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scenes of the world jobs: the SCNE scene the stand-in sends in the "map" record of push 3/-1
 * (built by tools/scne.py from stubs/server/maps/1.map) and the world map background mmap.scns,
 * read through ModelCache into a GameBoard as MapScreen.loadMap and GameMenuHandler 772 do.
 */
public class WorldMapTest {
    @BeforeClass
    public static void setUpDisplay() {
        // The inline tileset becomes an Image, so a headless emulator display stands in for the phone.
        HeadlessPhone.install();
        // GameBoard sizes its view from the game canvas.
        new Game();
    }

    static GameBoard scene(String tool, String source) throws Exception {
        File out = File.createTempFile("scne", ".bin");
        // The binary scene goes straight to a file. A nonzero exit fails the test before the file
        // is read.
        Process p = new ProcessBuilder("python3", tool, source).redirectOutput(out).start();
        assertEquals(0, p.waitFor());
        InputStream in = new FileInputStream(out);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        out.delete();
        // Cleared before the read. Callers that need GameBoard.instance set it again themselves.
        GameBoard.instance = null;
        AbstractModel model = ModelCache.INSTANCE.fromStream(
                new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
        assertTrue(model instanceof GameBoard);
        return (GameBoard) model;
    }

    private static boolean walkable(GameBoard board, int x, int y) {
        // Only the string "true" counts as walkable. Null or any other answer means blocked,
        // including tiles off the map.
        return "true".equals(board.onAction(0, new int[] {x, y}));
    }

    @Test
    public void mapSceneHasTilesPortalAndWalkableGround() throws Exception {
        GameBoard board = scene("tools/scne.py", "stubs/server/maps/1.map");
        assertEquals(24, board.mapWidth);
        assertEquals(16, board.mapHeight);
        // The portal A on the east wall leads to map 2 (named, as task routes name it), tile (2, 8);
        // the signpost S below it runs its script when stepped on.
        assertEquals(2, board.markers.size());
        ResourceRef portal = (ResourceRef) board.markers.elementAt(0);
        assertEquals("cj", portal.name);
        assertEquals("青木林", portal.target);
        assertEquals(2, portal.gridX);
        assertEquals(8, portal.gridY);
        assertEquals(23, portal.type);
        assertEquals(6, portal.version);
        ResourceRef sign = (ResourceRef) board.markers.elementAt(1);
        assertEquals("jb", sign.name);
        assertTrue(sign.data.startsWith("func onStep()\n"));
        assertTrue(walkable(board, 5, 6));
        assertTrue(walkable(board, 23, 6));
        assertTrue(!walkable(board, 0, 0));
        assertTrue(!walkable(board, 3, 2));
        // x 30 lies outside the 24-tile width checked above.
        assertTrue(!walkable(board, 30, 6));
    }

    @Test
    public void playerFindsTheWayFromTheStartToThePortal() throws Exception {
        GameBoard board = scene("tools/scne.py", "stubs/server/maps/1.map");
        PathFinder.getInstance().setMap(board);
        int[][] path = PathFinder.getInstance().findPath(5, 6, 23, 6);
        assertNotNull(path);
        // The walk runs straight along row 6, so 23 - 5 = 18 steps. path[0] is the goal tile, so
        // the path is listed from its end.
        assertEquals(18, path.length);
        assertEquals(23, path[0][0]);
        // Walls all round: no way out of the map.
        assertNull(PathFinder.getInstance().findPath(5, 6, 0, 6));
    }

    @Test
    public void worldMapBackgroundIsAScene() throws Exception {
        GameBoard board = scene("tools/scne.py", "src/main/res/mmap.scns");
        // The world map background is 30 x 8 tiles and has no markers, unlike map 1.
        assertEquals(30, board.mapWidth);
        assertEquals(8, board.mapHeight);
        assertEquals(0, board.markers.size());
    }
}
