/*
 * Creates outgoing commands stamped with this source's header values and a rolling sequence
 * number, and answers handler queries by asking its listeners. setParent attaches it to a
 * PacketConnection and registers it there as the router; dispatch on a created command goes
 * through that connection. The loader template set by getLoader is copied and re-sequenced for
 * each resource request.
 */
package unnamed;

import java.util.Vector;

public final class CommandSource implements PacketHandler {

    /**
     * Built with the no-argument constructor, so its header fields are zero or null and its
     * counter starts at 0, making its first sequence 1.
     */
    public static final CommandSource instance = new CommandSource();
    private String name;
    private byte type;
    private byte subtype;
    private int param1;
    private int param2;
    /**
     * Incremented before each command is built; it starts at a randomized value rather than 0.
     */
    private short currentSequence;
    private PacketConnection parent;
    private final Vector listeners;
    private Command2 loaderTemplate;

    private CommandSource() {
        this.listeners = new Vector();
    }

    private CommandSource(
            String name,
            byte type,
            byte subtype,
            int arg0,
            int arg1) {
        this.listeners = new Vector();

        this.name = name;
        this.type = type;
        this.subtype = subtype;
        this.param1 = arg0;
        this.param2 = arg1;
        this.currentSequence = (short) (RandomUtil.nextInt(1000) + 1);
    }


    public static CommandSource create(
            String name,
            byte type,
            byte subtype,
            int arg0,
            int arg1) {
        return new CommandSource(name, (byte) 0, (byte) 1, -1, -1);
    }


    public final Command2 createCommand(byte major, byte minor) {
        // The counter wraps before it can overflow. Example: 32766 becomes 32767, which meets the
        // limit and restarts at a randomized low value, so sequences stay positive.
        this.currentSequence += 1;

        if (this.currentSequence >= 32767) {
            this.currentSequence = (short) (RandomUtil.nextInt(1000) + 1);
        }

        // type becomes the command's kind and subtype its revision, while param1 and param2 fill
        // arg1 and arg2.
        Command2 cmd = new Command2(
                this.type,
                major,
                minor,
                this.subtype,
                this.param1,
                this.param2,
                this.currentSequence);
        // Without this, dispatch on the new command cannot find a connection.
        cmd.source = this;
        return cmd;
    }





    public final Command2 copyCommand(Command2 cmd) {
        this.currentSequence += 1;

        if (this.currentSequence >= 32767) {
            this.currentSequence = (short) (RandomUtil.nextInt(1000) + 1);
        }

        // The copy keeps the template's source rather than this one; only its sequence comes from
        // this counter.
        Command2 copy = new Command2(cmd);
        copy.sequence = this.currentSequence;
        return copy;
    }


    /**
     * Makes this source build its resource requests from the template (e.g. 101/11) and returns
     * it.
     */
    public final CommandSource getLoader(Command2 template) {
        this.loaderTemplate = template;
        return this;
    }


    /**
     * A re-sequenced copy of the loader template that asks for one resource by file name.
     */
    public final Command2 createRequest(String name) {
        // getLoader must have been called first, or the copy constructor dereferences a null
        // template.
        return copyCommand(this.loaderTemplate).writeString(name);
    }


    public final static Command2 createGroup(Command2[] c) {
        return new Command2(c);
    }


    public final void setParent(PacketConnection parent) {
        // The connection learns about this router before the reference is stored.
        parent.setRouter(this);
        this.parent = parent;
    }


    public final PacketConnection getParent() {
        return this.parent;
    }


    public final void notifyParent() {
        if (this.parent != null) {
            this.parent.close2();
        }
    }


    public final boolean addListener(PacketHandler l) {
        boolean result;
        
        // Duplicates are detected with equals through Vector.contains, and a duplicate leaves the
        // list unchanged and returns false.
        if (!this.listeners.contains(l)) {
            this.listeners.addElement(l);
            result = true;
        } else {
            result = false;
        }
        return result;
    }


    public final String getName() {
        return this.name;
    }


    public final void setParam1(int arg2) {
        this.param1 = arg2;
    }


    public final void setParam2(int arg2) {
        this.param2 = arg2;
    }


    public final int getParam2() {
        return this.param2;
    }


    /**
     * The session key kept in param2, as text.
     */
    public final String getSessionKey() {
        return String.valueOf(this.param2);
    }


    @Override
    public final boolean handles(Command2 cmd) {
        // Listeners are asked in the order they were added, and the first that says yes ends the
        // search; with no listeners the answer is false.
        for (int i = 0; i < this.listeners.size(); ++i) {
            if (((PacketHandler) this.listeners.elementAt(i)).handles(cmd)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public final boolean accepts(Command2 cmd) {
        // Same first-match rule as handles, applied to accepts.
        for (int i = 0; i < this.listeners.size(); ++i) {
            if (((PacketHandler) this.listeners.elementAt(i)).accepts(cmd)) {
                return true;
            }
        }
        return false;
    }
}
