/*
 * Lets a panel of node type 7 start and end drags: event 22 hands its first child to the screen's
 * drag layer at the given point, and event 23 takes back whatever item that layer releases.
 */
package unnamed;

public final class ActionPanel extends Component {
    public ActionPanel() {
        super(7);
    }
    
    public final boolean dispatchByteInt(byte eventType, int x, int y) {
        
        if (eventType == 22) {
            getScreen().hitTestChildren(getFirstChild(), x, y);
            markLayoutValid();
            return true;
        }
        if (eventType == 23) {
            Component item;
            if ((item = getScreen().takeDragged(false)) != null) {
                addChild(item);
            }
            return true;
        }
        return false;
    }
}
