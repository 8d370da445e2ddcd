/*
 * Runs an A* search on a grid where each step goes one cell up, down, left or right at cost 1,
 * guided by Manhattan distance. The open list is a binary min-heap on f stored from row 1, and the
 * closed list is a flat array that is scanned linearly. The map's onAction answer for a cell
 * decides whether it may be entered. findPath returns [x, y] steps from the target back toward the
 * start, start excluded, or null. One shared instance reuses its lists, so searches must not
 * overlap.
 */
package unnamed;

public final class PathFinder {

    private static PathFinder instance;
    private int[][] openList = new int[32][6];  // rows hold [x, y, parentX, parentY, g, f]; row 0 is unused
    private int[][] closedList = new int[64][6];// same layout as openList
    /**
     * Rows 1 to openSize are in use; a row's heap children are at 2i and 2i+1 and its parent at
     * i/2.
     */
    private int openSize;
    private int closedSize;
    /**
     * Must be set through setMap before findPath; each candidate cell is checked against it.
     */
    private ActionHandler map;


    public static PathFinder getInstance() {
        if (instance == null)
            instance = new PathFinder();
        return instance;
    }


    public final void setMap(ActionHandler map) {
        this.map = map;
    }


    /**
     * Example on an open grid from (0,0) to (2,0): (1,0) is expanded, (2,0) enters the open list
     * with parent (1,0), and the result is [[2,0],[1,0]].
     */
    public final int[][] findPath(int x1, int y1, int x2, int y2) {
        try {
            openSize = 0;
            closedSize = 0;
            // The start enters with g 0, so its f is just the heuristic.
            insertOpen(x1, y1, x2, y2, 0, this.heuristic(x1, y1, x2, y2));
            int[] temp = new int[6];

            while (openSize > 0) {
                // The minimum row is copied out before the root is overwritten.
                temp[0] = openList[1][0];
                temp[1] = openList[1][1];
                temp[2] = openList[1][2];
                temp[3] = openList[1][3];
                temp[4] = openList[1][4];
                temp[5] = openList[1][5];

                if (openSize == 1) {
                    openSize--;
                } else {
                    // The last row moves to the root and sinks until neither child has a smaller
                    // f.
                    openList[1][0] = openList[openSize][0];
                    openList[1][1] = openList[openSize][1];
                    openList[1][2] = openList[openSize][2];
                    openList[1][3] = openList[openSize][3];
                    openList[1][4] = openList[openSize][4];
                    openList[1][5] = openList[openSize][5];
                    openSize--;
                    int child;
                    for (int node = 1; node << 1 <= openSize; node = child) {
                        // A node whose only child is the last row gets one comparison, then the
                        // descent ends.
                        if (node << 1 == openSize) {
                            if (openList[node][5] > openList[node << 1][5])
                                swapNodes(node, node << 1);
                            break;
                        }
                        if (openList[node][5] <= openList[node << 1][5] && openList[node][5] <= openList[(node << 1) + 1][5])
                            break;
                        // The smaller child is chosen, and the left one wins ties.
                        child = openList[node << 1][5] > openList[(node << 1) + 1][5] ? (node << 1) + 1 : node << 1;
                        swapNodes(child, node);
                    }
                }
                int x = temp[0];
                int y = temp[1];
                int parentX = temp[2];
                int parentY = temp[3];
                int g = temp[4];
                int cost = temp[5];
                closedSize++;
                // Row 0 is left unused, so the array doubles once the next index would equal its
                // length.
                if (closedSize == closedList.length) {
                    int[][] temp2 = new int[closedList.length << 1][6];
                    System.arraycopy(closedList, 0, temp2, 0, closedSize);
                    closedList = temp2;
                }
                closedList[closedSize][0] = x;
                closedList[closedSize][1] = y;
                closedList[closedSize][2] = parentX;
                closedList[closedSize][3] = parentY;
                closedList[closedSize][4] = g;
                closedList[closedSize][5] = cost;
                // Each of the four neighbours is handled alike: it is skipped if the map check
                // fails or it is already closed. It is added with g + 1 if new; if it is already
                // open and the new g is smaller, its g, f and parent are updated.
                if (map.onAction(0, new int[]{temp[0] + 1, temp[1]}) != "false" && findClosed(temp[0] + 1, temp[1]) == 0)
                    if (findOpen(temp[0] + 1, temp[1]) == 0)
                        insertOpen(temp[0] + 1, temp[1], temp[0], temp[1], temp[4] + 1, temp[4] + 1 + this.heuristic(temp[0] + 1, temp[1], x2, y2));
                    else if (findOpen(temp[0] + 1, temp[1]) != 0) {
                        int index = findOpen(temp[0] + 1, temp[1]);
                        if (temp[4] + 1 < openList[index][4]) {
                            openList[index][4] = temp[4] + 1;
                            openList[index][5] = openList[index][4] + this.heuristic(openList[index][0], openList[index][1], x2, y2);
                            openList[index][2] = temp[0];
                            openList[index][3] = temp[1];
                        }
                    }
                if (map.onAction(0, new int[]{temp[0] - 1, temp[1]}) != "false" && findClosed(temp[0] - 1, temp[1]) == 0)
                    if (findOpen(temp[0] - 1, temp[1]) == 0)
                        insertOpen(temp[0] - 1, temp[1], temp[0], temp[1], temp[4] + 1, temp[4] + 1 + this.heuristic(temp[0] - 1, temp[1], x2, y2));
                    else if (findOpen(temp[0] - 1, temp[1]) != 0) {
                        int index = findOpen(temp[0] - 1, temp[1]);
                        if (temp[4] + 1 < openList[index][4]) {
                            openList[index][4] = temp[4] + 1;
                            openList[index][5] = openList[index][4] + this.heuristic(openList[index][0], openList[index][1], x2, y2);
                            openList[index][2] = temp[0];
                            openList[index][3] = temp[1];
                        }
                    }
                if (map.onAction(0, new int[]{temp[0], temp[1] + 1}) != "false" && findClosed(temp[0], temp[1] + 1) == 0)
                    if (findOpen(temp[0], temp[1] + 1) == 0)
                        insertOpen(temp[0], temp[1] + 1, temp[0], temp[1], temp[4] + 1, temp[4] + 1 + this.heuristic(temp[0], temp[1] + 1, x2, y2));
                    else if (findOpen(temp[0], temp[1] + 1) != 0) {
                        int index = findOpen(temp[0], temp[1] + 1);
                        if (temp[4] + 1 < openList[index][4]) {
                            openList[index][4] = temp[4] + 1;
                            openList[index][5] = openList[index][4] + this.heuristic(openList[index][0], openList[index][1], x2, y2);
                            openList[index][2] = temp[0];
                            openList[index][3] = temp[1];
                        }
                    }
                if (map.onAction(0, new int[]{temp[0], temp[1] - 1}) != "false" && findClosed(temp[0], temp[1] - 1) == 0)
                    if (findOpen(temp[0], temp[1] - 1) == 0)
                        insertOpen(temp[0], temp[1] - 1, temp[0], temp[1], temp[4] + 1, temp[4] + 1 + this.heuristic(temp[0], temp[1] - 1, x2, y2));
                    else if (findOpen(temp[0], temp[1] - 1) != 0) {
                        int index = findOpen(temp[0], temp[1] - 1);
                        if (temp[4] + 1 < openList[index][4]) {
                            openList[index][4] = temp[4] + 1;
                            openList[index][5] = openList[index][4] + this.heuristic(openList[index][0], openList[index][1], x2, y2);
                            openList[index][2] = temp[0];
                            openList[index][3] = temp[1];
                        }
                    }
                // The search stops as soon as the target is in the open list, before it is popped.
                if (findOpen(x2, y2) != 0)
                    break;
            }
            // An empty open list means the target was never reached.
            if (openSize == 0)
                return null;

            else {
                int[][] path = new int[64][2];
                int location = 0;
                int temp1;
                int j = -1;

                // walk back from the target through the parent links until the start is reached
                while (openSize > 0) {
                    // A cell is looked up in the open list first and then in the closed list, and
                    // its parent becomes the next cell to look up.
                    if ((location = findOpen(x2, y2)) != 0) {
                        j++;
                        path[j][0] = openList[location][0];
                        path[j][1] = openList[location][1];
                        x2 = openList[location][2];
                        y2 = openList[location][3];
                        if (x2 == x1 && y2 == y1) //Path found
                            break;
                    } else if ((temp1 = findClosed(x2, y2)) != 0) {
                        j++;
                        path[j][0] = closedList[temp1][0];
                        path[j][1] = closedList[temp1][1];
                        x2 = closedList[temp1][2];
                        y2 = closedList[temp1][3];
                        if (x2 == x1 && y2 == y1) //Path found
                            break;
                    }
                }
                // j is the last filled index, so j + 1 rows are kept.
                temp1 = j + 1;
                int[][] path2 = new int[temp1][2];
                System.arraycopy(path, 0, path2, 0, temp1);
                return path2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    private void insertOpen(int x1, int y1, int x2, int y2, int g, int h) {
        openSize++;
        // As in the closed list, row 0 is unused, so growth happens when openSize reaches the
        // length.
        if (openSize == openList.length) {
            int[][] nL = new int[openList.length << 1][6];
            System.arraycopy(openList, 0, nL, 0, openSize);
            openList = nL;
        }
        openList[openSize][0] = x1;
        openList[openSize][1] = y1;
        openList[openSize][2] = x2;
        openList[openSize][3] = y2;
        openList[openSize][4] = g;
        openList[openSize][5] = h;
        if (openSize == 1) {
            return;
        }
        x1 = openSize;
        int i = x1 / 2;

        // This sifts up by swapping with the parent while the parent's f is larger. Row 0 stays
        // zero and no f here is negative, so the loop stops at the root. Example: f 3 placed at
        // slot 5 under a parent at slot 2 with f 6 swaps, then compares with slot 1.
        while (openList[i][5] > openList[x1][5]) {
            swapNodes(i, x1);
            x1 = i;
            i = x1 / 2;
        }
    }


    private static int heuristic(int sx, int sy, int ex, int ey) {
        // This is the Manhattan distance, so (0,0) to (3,4) gives 3 + 4 = 7.
        int h = Math.abs(ex - sx);
        h += Math.abs(ey - sy);
        return h;
    }


    private void swapNodes(int x, int y) {
        // All six columns move together, keeping coordinates, parent, g and f in one row.
        for (int s = 0; s < 6; s++) {
            int t = openList[x][s];
            openList[x][s] = openList[y][s];
            openList[y][s] = t;
        }
    }


    private int findOpen(int x, int y) {
        // A result of 0 means absent, which works because row 0 is never a live entry.
        for (int s = 1; s <= openSize; s++)
            if (openList[s][0] == x && openList[s][1] == y)
                return s;

        return 0;
    }


    private int findClosed(int x, int y) {
        // Same scheme as findOpen: indexes start at 1, and 0 means not found.
        for (int i = 1; i <= closedSize; i++)
            if (closedList[i][0] == x && closedList[i][1] == y)
                return i;

        return 0;
    }
}
