/*
 * Holds one protocol command, a fixed header of kind, major, minor, revision, arg1, arg2 and
 * sequence plus a PacketData payload, and moves it to and from data streams. A kind of -1 marks a
 * group whose payload is an array of child commands. Any other kind has a raw byte payload, filled
 * and drained through the typed write and read helpers. CommandSource builds commands, and
 * dispatch hands them to the source's parent connection. readFrom decodes a command and picks the
 * payload format from the kind it has just read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Command2 {

    /**
     * A value of -1 makes isRoot true, which switches the payload to the group format; it is the
     * first byte on the wire.
     */
    public byte kind;
    public byte major;
    public byte minor;
    public byte revision;
    public int arg1;
    public int arg2;
    /**
     * CommandSource stamps this with its rolling counter for each command it creates or copies.
     */
    public short sequence;
    public PacketData data;
    /** The same payload as data. */
    public PacketData body;
    private GroupSizes state;
    public boolean marked;
    public CommandSource source;
    public PacketHandler handler;
    /**
     * Set to the send time by writeTo; only its low 16 bits go on the wire.
     */
    private long timestamp;
    /**
     * Defaults to true; isComplete reads it directly, or reads the children's flags for a group.
     */
    private boolean ready;
    private byte priority;

    // Default constructor
    Command2() {
        // Each constructor starts with these same defaults: a fresh empty payload aliased as body,
        // ready true and priority 2.
        marked = false;
        data = new PacketData();
        body = data;
        ready = true;
        state = new GroupSizes();
        priority = 0x2;
    }

    // Copy constructor

    Command2(Command2 command) {
        marked = false;
        data = new PacketData();
        body = data;
        ready = true;
        state = new GroupSizes();
        priority = 0x2;

        // Only the header, ready, priority and source are taken over; sequence, payload, handler,
        // marked and state are not, so the copy starts with an empty payload.
        this.kind = command.kind;
        this.major = command.major;
        this.minor = command.minor;
        this.revision = command.revision;
        this.arg1 = command.arg1;
        this.arg2 = command.arg2;
        this.ready = command.ready;
        this.priority = command.priority;
        this.source = command.source;
    }

    // Command2(DataInputStream) - Constructor

    Command2(DataInputStream dis) {
        marked = false;
        data = new PacketData();
        body = data;
        ready = true;
        state = new GroupSizes();
        priority = 0x2;

        // The stream must be positioned at the start of a command, since readFrom consumes the
        // whole header and the payload.
        readFrom(dis);
    }

    // Command2(Command2[]) - Group constructor

    Command2(Command2 items[]) {
        marked = false;
        data = new PacketData();
        body = data;
        ready = true;
        state = new GroupSizes();
        priority = 0x2;

        // Every header field is -1, and these values are written out as they are when the group is
        // sent.
        kind = -1;
        major = -1;
        minor = -1;
        revision = -1;
        arg1 = -1;
        arg2 = -1;
        sequence = -1;
        // setItems also marks the payload as structured, so writeTo emits the children.
        data.setItems(items);
    }

    // Command2(byte, byte, byte, byte, int, int, short) - Constructor

    Command2(byte kind,
        byte major,
            byte minor,
            byte revision,
            int arg1,
            int arg2,
            short sequence) {
        marked = false;
        data = new PacketData();
        body = data;
        ready = true;
        state = new GroupSizes();
        priority = 0x2;

        this.kind = kind;
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.sequence = sequence;
    }

    // readFrom(DataInputStream) - Read command from stream

    public final void readFrom(DataInputStream dis) {
        try {
            // The header is 16 bytes: four single bytes, two ints, the short sequence and a short
            // timestamp. The payload follows it.
            this.kind = dis.readByte();
            this.major = dis.readByte();
            this.minor = dis.readByte();
            this.revision = dis.readByte();
            this.arg1 = dis.readInt();
            this.arg2 = dis.readInt();
            this.sequence = dis.readShort();
            dis.readShort(); // timestamp written by writeTo, not used
            // This must come after kind is read, because the kind decides whether the payload is a
            // list of child commands or raw bytes.
            this.data.setStructured(this.isRoot());
            this.data.readFrom(dis);
        } catch (Throwable t) {
            // Checked IOExceptions from the stream leave here unchanged but undeclared, through
            // sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    // writeTo(DataOutputStream) - Write command to stream

    public final void writeTo(DataOutputStream dos)
            throws IOException {
        dos.writeByte(this.kind);
        dos.writeByte(this.major);
        dos.writeByte(this.minor);
        dos.writeByte(this.revision);
        dos.writeInt(this.arg1);
        dos.writeInt(this.arg2);
        dos.writeShort(this.sequence);
        this.timestamp = System.currentTimeMillis();
        // The cast keeps only the low 16 bits of the millisecond clock.
        dos.writeShort((short) this.timestamp);
        this.data.writeTo(dos);
    }

    // isComplete() - For a group, true if any child is ready; otherwise the own ready flag

    public final boolean isComplete() {
        boolean result;
        Command2[] commands;
        // A group whose items are still null falls back to its own flag; an empty items array
        // gives false.
        if (this.isRoot() && (commands = this.data.getItems()) != null) {
            result = false;
            int i = 0;
            for (int length = commands.length; i < length; ++i) {
                if (commands[i].ready) {
                    result = true;
                    break;
                }
            }
        } else {
            result = this.ready;
        }

        return result;
    }

    // setReady(boolean) - Set ready state

    public final Command2 setReady(boolean ready) {
        this.ready = ready;
        return this;
    }

    // setRevision(byte) - Set revision

    public final Command2 setRevision(byte revision) {
        this.revision = 2;
        return this;
    }

    // setHandler(PacketHandler) - Set handler

    public final Command2 setHandler(PacketHandler handler) {
        this.handler = handler;
        return this;
    }

    // copyFrom(Command2) - Copy from another command

    public final void copyFrom(Command2 command) {
        this.handler = command.handler;
        this.source = command.source;
        // The state object is shared by reference, not copied. Header fields and payload are left
        // untouched.
        this.state = command.state;
    }

    // versionString() - Build version string

    public final String versionString() {
        // Bytes are appended as signed numbers, so major 1, minor 2, revision 3 gives "1x2x3" and
        // a byte of -1 prints as "-1".
        return new StringBuffer()
                .append(this.major).append("x")
                .append(this.minor).append("x")
                .append(this.revision)
                .toString();
    }

    // toString() - String representation

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // The result reads "cmd kind major minor revision arg1 arg2 sequence" followed by the
        // payload's own text.
        sb.append(new StringBuffer()
                .append("cmd ")
                .append(this.kind).append(" ")
                .append(this.major).append(" ")
                .append(this.minor).append(" ")
                .append(this.revision)
                .toString())
                .append(" ")
                .append(this.arg1).append(" ")
                .append(this.arg2).append(" ")
                .append(this.sequence);
        return sb.toString() + " " + this.data;
    }

    // dumpTree() - String representation of full tree

    public final String dumpTree() {
        StringBuffer sb = new StringBuffer(this.toString());
        Command2[] commands;
        if ((commands = this.data.getItems()) != null) {
            int i = 0;
            for (int length = commands.length; i < length; ++i) {
                // Children are printed with toString, so only one level below this command is
                // listed.
                sb.append("\n **").append(commands[i]);
            }
        }
        return sb.toString();
    }

    // versionCode() - Get version code

    public final int versionCode() {
        // Example: major 1, minor 5 gives 256 + 5 = 261. Bytes are sign-extended first, so minor
        // -1 gives (major << 8) - 1.
        return (this.major << 8) + this.minor;
    }

    // isRoot() - Check if this is root command

    public final boolean isRoot() {
        if (this.kind == -1) {
            return true;
        } else {
            return false;
        }
    }

    // dispatch() - Dispatch the command

    public final Command2 dispatch() {
        // Both source and its parent connection must be set, or this throws NullPointerException.
        this.source.getParent().send(this);
        return this;
    }

    // getInputStream() - Get input stream from data

    public final DataInputStream getInputStream() {
        // This is null until a raw payload has been received or the payload has been rewound.
        return this.data.input;
    }


    /**
     * The read helpers share one position in the payload and need data.input to be set. On an
     * IOException they log it and return -1 or null, so a failed read returns the same value as a
     * stored -1.
     */
    public final byte readByte() {
        try {
            return this.data.input.readByte();
        } catch (IOException e) {
            DebugConsole.logError("readByte", e);
            return -1;
        }
    }


    public final short readShort() {
        try {
            return this.data.input.readShort();
        } catch (IOException e) {
            DebugConsole.logError("readShort", e);
            return -1;
        }
    }


    public final int readInt() {
        try {
            return this.data.input.readInt();
        } catch (IOException e) {
            DebugConsole.logError("readInt", e);
            return -1;
        }
    }


    public final String readString() {
        try {
            // This reads DataInput's modified UTF-8 with a two-byte length prefix, the format
            // writeString produces.
            return this.data.input.readUTF();
        } catch (IOException e) {
            DebugConsole.logError("readUTF", e);
            return null;
        }
    }


    /**
     * The write helpers append to the payload buffer, which writeTo sends as one length-prefixed
     * block. Errors are logged and swallowed, and each helper returns this for chaining.
     */
    public final Command2 writeBytes(byte[] b) {
        try {
            this.data.output.write(b);
        } catch (IOException e) {
            DebugConsole.logError("writeBytes", e);
        }

        return this;
    }


    public final Command2 writeByte(byte i) {
        try {
            this.data.output.writeByte(i);
        } catch (IOException e) {
            DebugConsole.logError("writeByte", e);
        }

        return this;
    }


    /**
     * One byte, 1 for true and 0 for false.
     */
    public final Command2 writeBoolean(boolean b) {
        try {
            this.data.output.writeBoolean(b);
        } catch (IOException e) {
            DebugConsole.logError("writeBoolean", e);
        }

        return this;
    }


    public final Command2 writeShort(short i) {
        try {
            this.data.output.writeShort(i);
        } catch (IOException e) {
            DebugConsole.logError("writeShort", e);
        }

        return this;
    }


    public final Command2 writeInt(int i) {
        try {
            this.data.output.writeInt(i);
        } catch (IOException e) {
            DebugConsole.logError("writeInt", e);
        }

        return this;
    }




    public final Command2 writeString(String s) {
        try {
            // writeUTF rejects text whose encoded form exceeds 65535 bytes; that IOException is
            // logged here, and nothing is written.
            this.data.output.writeUTF(s);
        } catch (IOException e) {
            DebugConsole.logError("writeUTF", e);
        }

        return this;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
        // exception propagate. The return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
