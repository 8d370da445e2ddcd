/*
 * Checks PathFinder.findPath on small text grids. The returned path lists cells from the target
 * back towards the start, leaves out the start, and is null when no route exists. The grid answers
 * walkability queries through an ActionHandler.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {

    /** Grid from text rows: '#' is blocked, anything else walkable; outside the rows is blocked. */
    private static ActionHandler grid(final String... rows) {
        return new ActionHandler() {
            public Object onAction(int action, Object arg) {
                // The argument is a cell as {x, y}; the action code is ignored.
                int[] p = (int[]) arg;
                // y is checked before rows is indexed, and x against that row's length, so any
                // cell off the grid counts as blocked.
                if (p[1] < 0 || p[1] >= rows.length || p[0] < 0 || p[0] >= rows[p[1]].length()
                        || rows[p[1]].charAt(p[0]) == '#')
                    return "false";
                return "true";
            }
        };
    }

    @Test
    public void straightPathListsTargetFirstWithoutStart() {
        PathFinder finder = PathFinder.getInstance();
        finder.setMap(grid("...."));
        int[][] path = finder.findPath(0, 0, 2, 0);
        assertEquals(2, path.length);
        assertArrayEquals(new int[]{2, 0}, path[0]);
        assertArrayEquals(new int[]{1, 0}, path[1]);
    }

    @Test
    public void walksAroundWallsOnShortestRoute() {
        PathFinder finder = PathFinder.getInstance();
        finder.setMap(grid(
                ".#...",
                ".#.#.",
                "...#."));
        int[][] path = finder.findPath(0, 0, 4, 0);
        assertNotNull(path);
        // The shortest route goes down column 0, along row 2 to x=2, up column 2 and right along
        // row 0: 8 steps.
        assertEquals(8, path.length);
        assertArrayEquals(new int[]{4, 0}, path[0]);
        int[] prev = {0, 0};
        // Walking from the last element back to the first must give unit steps from the start that
        // never enter column 1's walls.
        for (int i = path.length - 1; i >= 0; i--) {
            assertEquals(1, Math.abs(path[i][0] - prev[0]) + Math.abs(path[i][1] - prev[1]));
            assertFalse(path[i][0] == 1 && path[i][1] < 2);
            prev = path[i];
        }
    }

    @Test
    public void unreachableTargetGivesNull() {
        PathFinder finder = PathFinder.getInstance();
        finder.setMap(grid("..#.."));
        // The '#' at x=2 cuts the single row in two.
        assertNull(finder.findPath(0, 0, 4, 0));
    }
}
