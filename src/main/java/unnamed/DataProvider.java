/*
 * Holds named values and named lists of nested providers, and pushes each change to attached
 * components and to child providers. A lookup falls back through an overridable hook, then a
 * same-named cell, then the parent providers, so a tree of providers can share data. Notifications
 * travel the other way, from a provider down to the providers that registered it as a parent.
 * Components attach with addListener, which also points each component back at this provider.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class DataProvider
    implements Node {

    // providers consulted when a value is not found locally
    private Vector parents;

    /**
     * A single prev and next pair, so a provider holds one chain position at a time.
     */
    private DataProvider prev;

    private DataProvider next;

    /**
     * Created by the first setValue; getValue treats null as an empty table.
     */
    private Hashtable values;

    /**
     * Maps a cell name to the RecordList of providers bound under it; created by the first
     * bindCell.
     */
    private Hashtable cells;

    /**
     * Notification walks this vector from the last element down, so removing the current listener
     * inside its callback leaves the rest of the walk intact.
     */
    public Vector listeners;

    // providers that receive this provider's change notifications
    private Vector children;

    public DataProvider() {
    }

    public final Node getNext() {
        return next;
    }

    public final Node getPrev() {
        return prev;
    }

    public final void setNext(Node node) {
        next = (DataProvider) node;
    }

    public final void setPrev(Node node) {
        prev = (DataProvider) node;
    }

    /**
     * Links both directions: this provider reads from provider, and provider forwards its
     * notifications here. Null and duplicate parents are ignored. Callers must not form cycles,
     * since getValue and fireProperty recurse through these links.
     */
    public final void addParent(DataProvider provider) {
        if (provider != null) {
            if (parents == null) {
                parents = new Vector();
            }
            if (!parents.contains(provider)) {
                if (provider.children == null) {
                    provider.children = new Vector();
                }
                provider.children.addElement(this);
                parents.addElement(provider);
            }
        }
    }

    /**
     * Stores the value and notifies at once; Hashtable throws NullPointerException for a null name
     * or value.
     */
    public final DataProvider setValue(String name, Object value) {
        if (values == null) {
            values = new Hashtable();
        }
        values.put(name, value);
        fireProperty(name);
        return this;
    }

    /**
     * The value is stored boxed so that getInt can unbox it; a value stored any other way makes
     * getInt throw ClassCastException.
     */
    public final DataProvider setInt(String name, int value) {
        setValue(name, new Integer(value));
        return this;
    }

    /**
     * Booleans are stored as the strings "true" and "false", which getBoolean casts back to
     * String.
     */
    public final DataProvider setBoolean(String name, boolean value) {
        setValue(name, String.valueOf(value));
        return this;
    }

    /**
     * Lookup order is the local table, then lookupValue, then a cursor (Event) over a cell with the
     * same name, then the parents from the most recently added backwards. Returns null when
     * nothing matches.
     */
    public final Object getValue(String name) {
        Object value;
        value = values != null? values.get(name) : null;
        if (value == null) {
            try {
                // An exception thrown by an overriding lookupValue is logged and treated as not
                // found.
                value = lookupValue(name);
            }
            catch (Exception exception) {
                DebugConsole.logError(this + " getValue " + name, exception);
            }
            if (value == null) {
                RecordList recordList = getCell(name);
                value = recordList != null ? recordList.iterate(null) : null;
            }
        }
        if ((value == null && parents != null)) {
            // Each parent, newest first, runs this full lookup recursively, including its own
            // parents.
            for (int i = parents.size() - 1; i >= 0; i--) {
                if ((value = ((DataProvider) parents.elementAt(i)).getValue(name)) != null) {
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Subclass hook, consulted only after the local table misses.
     */
    protected Object lookupValue(String name) {
        return null;
    }

    /**
     * Any failure, including one thrown by toString, is logged and turned into null.
     */
    public final String getString(String name) {
        try {
            Object value;
            if ((value = getValue(name)) == null) {
                return null;
            } else {
                return value.toString();
            }
        }
        catch (Exception exception) {
            DebugConsole.logInfo("DataProvider:getString ", exception);
        }
        return null;
    }

    /**
     * Throws NullPointerException when nothing is found, and ClassCastException when the value is
     * not an Integer.
     */
    public final int getInt(String name) {
        return ((Integer) getValue(name)).intValue();
    }

    /**
     * The value must be a String, as setBoolean stores it.
     */
    public final boolean getBoolean(String name) {
        name = (String) getValue(name);
        return TileMapView.parseBoolean(name);
    }

    public final RecordList getCell(String name) {
        try {
            if (cells == null) {
                return null;
            }
            // The catch turns an entry that is not a RecordList into null instead of a
            // ClassCastException.
            return (RecordList) cells.get(name);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public final int getCellCount(String name) {
        RecordList recordList;
        if ((recordList = getCell(name)) != null) {
            return recordList.size();
        } else {
            return 0;
        }
    }

    public final DataProvider getNested(String name) {
        RecordList recordList;
        if ((recordList = getCell(name)) != null) {
            return (DataProvider) recordList.getFirst();
        } else {
            return null;
        }
    }

    public final int bindCell(String name, DataProvider provider) {
        return bindCellWithOptions(name, provider, null, false);
    }

    /**
     * Adds provider to the named cell, creating the cell on first use, and returns the new size,
     * or -1 for a null provider. An empty cell or a missing anchor appends and fires event 1;
     * otherwise provider is inserted before the anchor (event 2) or after it (event 3). A failed
     * insert is printed, fires no event, and the size is still returned.
     */
    public final int bindCellWithOptions(String name, DataProvider provider, DataProvider anchor,
            boolean after) {
        DataProvider target;
        RecordList recordList;
        if (provider != null) {
            target = this;
            if (target.cells == null) {
                target.cells = new Hashtable();
            }
            if ((recordList = target.getCell(name)) == null
                    && !target.cells.containsKey(name)) {
                recordList = new RecordList();
                target.cells.put(name, recordList);
            }
            if (recordList != null) {
                RecordList cell = recordList;
                if (cell.isEmpty() || anchor == null) {
                    cell.add(provider);
                    target.fireEvent((byte) 1, name, provider, null);
                } else {
                    try {
                        cell.insert(provider, anchor, after);
                        target.fireEvent(after? (byte) 3 : (byte) 2, name, provider, null);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                return recordList.size();
            }
        }
        return -1;
    }

    public final int unbindCell(String name, DataProvider provider) {
        RecordList recordList;
        if (provider != null
                && cells != null
                && (recordList = getCell(name)) != null) {
            // Event 4 fires even when provider was absent. Returns the size after removal, so
            // removing from a cell of 3 returns 2, or -1 when nothing was removed.
            int oldSize = recordList.size();
            recordList.remove(provider);
            fireEvent((byte) 4, name, provider, null);
            if (recordList.size() < oldSize) {
                return oldSize - 1;
            }
        }
        return -1;
    }

    public final void removeCell(String name) {
        if (cells != null) {
            cells.remove(name);
            // Event 7 fires whenever any cells exist, even if name was never bound.
            fireEvent((byte) 7, name, null, null);
        }
    }

    /**
     * Adding the same component again does nothing. A new one gets this provider as its handler
     * and then has fireAll called on it.
     */
    public final void addListener(Component component) {
        if (listeners == null) {
            listeners = new Vector();
        } else if (listeners.contains(component)) {
            return;
        }
        listeners.addElement(component);
        component.setHandler(this);
        component.fireAll();
    }

    /**
     * The component's handler is cleared even if it was never registered here.
     */
    public final void removeListener(Component component) {
        if (listeners != null) {
            component.setHandler((DataProvider) null);
            listeners.removeElement(component);
        }
    }

    /**
     * Calls fireActionsFor with the name on each listener, then recurses into each child provider,
     * so a value set on a parent reaches the components watching its children.
     */
    protected final void fireProperty(String name) {
        int i;
        if (listeners != null) {
            for (i = listeners.size() - 1; i >= 0; i--) {
                ((Component)listeners.elementAt(i)).fireActionsFor(name);
            }
        }
        if (children != null) {
            for (i = children.size() - 1; i >= 0; i--) {
                ((DataProvider)children.elementAt(i)).fireProperty(name);
            }
        }
    }

    /**
     * Same fan-out as fireProperty, but for structural events passed to handleString: 1 append, 2
     * insert before, 3 insert after, 4 removal, 7 cell removed.
     */
    private void fireEvent(byte type, String string, DataProvider provider, Event event) {
        int i;
        if (listeners != null) {
            for (i = listeners.size() - 1; i >= 0; i--) {
                ((Component)listeners.elementAt(i)).handleString(type, string, provider, event);
            }
        }
        if (children != null) {
            for (i = children.size() - 1; i >= 0; i--) {
                ((DataProvider)children.elementAt(i)).fireEvent(type, string, provider, event);
            }
        }
    }
}
