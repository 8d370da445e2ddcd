package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;


/**
 * One transport to one host, fed by one CommandSource (the router). Commands are queued by send
 * and written in the Command2 format. Every reply goes to the handler of the request it answers
 * (same sequence, major and minor; the reply takes over the request's handler, source and state)
 * and otherwise, or when that handler does not take it, to the router and then to the handlers
 * registered on CommandSource.instance: accepts for kinds 0 and up, handles for the negative
 * status kinds.
 * <p>
 * This class is the HTTP form used for login and resources: a worker thread posts up to batchSize
 * queued commands per request to "http://" + host, several of them as one group command, and
 * reads one reply command, single or group, from the response body. create(2) gives the socket
 * form used for the game, SocketPacketConnection.
 */
public class PacketConnection implements Runnable {

    /** Stored for the resource connection (set to -1 there); the transport does not use it. */
    public int cipherMode;

    /** The most commands one HTTP request carries. */
    public int batchSize = 1;

    protected final int netType;

    protected String host;

    protected String name;

    protected ConnectionListener listener;

    protected byte[] sessionId;

    protected CommandSource router;

    /** Commands and raw byte blocks waiting to be written, oldest first. */
    protected final Vector outgoing = new Vector();

    /** Commands written and still waiting for their reply, with the time each was written. */
    private final Vector pending = new Vector();

    /**
     * Kept in step with pending: entry i is the write time of pending command i, so every removal
     * from one list must remove the same index from the other.
     */
    private final Vector pendingTimes = new Vector();

    /** A written command that has had no reply for this long no longer counts as waiting. */
    private static final long REPLY_TIMEOUT = 30000L;

    protected boolean closed;

    private Thread worker;

    protected PacketConnection(int netType) {
        this.netType = netType;
    }

    /**
     * Type 2 is the game socket; the other types are the HTTP variants.
     */
    public static PacketConnection create(int netType) {
        // Any other netType gets the HTTP form.
        if (netType == 2) {
            return new SocketPacketConnection(netType);
        }
        return new PacketConnection(netType);
    }

    /**
     * "host:port/path", without a scheme.
     */
    public final void setHost(String host) {
        this.host = host;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * The bytes the socket form writes first after connecting.
     */
    public final void setSessionId(byte[] sessionId) {
        this.sessionId = sessionId;
    }

    public final void setRouter(CommandSource router) {
        this.router = router;
    }

    public final void send(Command2 cmd) {
        enqueue(cmd);
    }

    /**
     * Raw bytes, written in turn with the queued commands and without framing.
     */
    public final void writeBytes(byte[] bytes) {
        enqueue(bytes);
    }

    private void enqueue(Object item) {
        synchronized (this) {
            // Clearing closed here is what lets a send after close2 open the connection again.
            closed = false;
            outgoing.addElement(item);
        }
        // Called outside the lock, because start takes the lock itself.
        start();
    }

    /**
     * True while a command that waits for its reply (ready flag set) is queued or unanswered.
     */
    public final synchronized boolean hasReadyPacket() {
        long now = System.currentTimeMillis();
        // Walked backwards so removing an expired entry does not skip the next one. A command
        // written 31 s ago is dropped here even though it has had no reply.
        for (int i = pending.size() - 1; i >= 0; --i) {
            if (now - ((Long) pendingTimes.elementAt(i)).longValue() > REPLY_TIMEOUT) {
                pending.removeElementAt(i);
                pendingTimes.removeElementAt(i);
            }
        }
        for (int i = 0; i < outgoing.size(); ++i) {
            Object item = outgoing.elementAt(i);
            if (item instanceof Command2 && ((Command2) item).isComplete()) {
                return true;
            }
        }
        for (int i = 0; i < pending.size(); ++i) {
            if (((Command2) pending.elementAt(i)).isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops everything queued or waiting. A later send opens the connection again.
     */
    public void close2() {
        synchronized (this) {
            // A worker stops at its next takeBatch. A batch it has already taken still finishes
            // its exchange.
            closed = true;
            outgoing.removeAllElements();
            pending.removeAllElements();
            pendingTimes.removeAllElements();
        }
    }

    /**
     * Makes sure something writes the queue: here a worker thread that ends when the queue is
     * empty.
     */
    protected void start() {
        synchronized (this) {
            // Only one worker runs at a time. takeBatch clears worker under the same lock as
            // enqueue, so an item queued after that check always starts a new thread.
            if (worker != null) {
                return;
            }
            worker = new Thread(this);
        }
        worker.start();
    }

    public void run() {
        Vector batch;
        while ((batch = takeBatch()) != null) {
            exchange(batch);
        }
    }

    /**
     * Takes up to batchSize commands, with any raw blocks queued among them, or returns null and
     * ends the worker when nothing is queued.
     */
    private synchronized Vector takeBatch() {
        if (outgoing.isEmpty() || closed) {
            worker = null;
            return null;
        }
        Vector batch = new Vector();
        int commands = 0;
        while (!outgoing.isEmpty()) {
            Object item = outgoing.elementAt(0);
            if (item instanceof Command2) {
                // Because of the commands > 0 test, a batchSize of 0 or less still sends one
                // command. Raw blocks after the last command taken join the batch: with batchSize
                // 1 and [c1, raw, c2], the batch is c1 and raw.
                if (commands >= batchSize && commands > 0) {
                    break;
                }
                ++commands;
                // Marked waiting under the same lock that takes it from outgoing, so
                // hasReadyPacket always finds it in one of the two lists.
                waiting((Command2) item);
            }
            outgoing.removeElementAt(0);
            batch.addElement(item);
        }
        return batch;
    }

    /**
     * One HTTP request and its reply. On failure every command of the batch that has its own
     * handler is given to that handler's handles, and the listener hears "timeout" or "noConnect".
     * It hears onConnect only while a command waits for its reply, so a background fetch (ready
     * flag cleared, as 101/11) brings up no wait overlay.
     */
    private void exchange(Vector batch) {
        try {
            // hasReadyPacket also drops commands that have waited longer than REPLY_TIMEOUT, and
            // those can no longer be matched below.
            if (listener != null && hasReadyPacket()) {
                listener.onConnect();
            }
            byte[] reply = post(encode(batch));
            for (int i = 0; i < batch.size(); ++i) {
                if (batch.elementAt(i) instanceof Command2) {
                    // Reached only when post succeeded.
                    notifySent((Command2) batch.elementAt(i));
                }
            }
            // An HTTP reply answers the commands of its own request or nothing, so they stop
            // waiting now and only they can be answered.
            Vector requests = new Vector();
            synchronized (this) {
                for (int i = 0; i < batch.size(); ++i) {
                    int index = pending.indexOf(batch.elementAt(i));
                    if (index != -1) {
                        requests.addElement(pending.elementAt(index));
                        pending.removeElementAt(index);
                        pendingTimes.removeElementAt(index);
                    }
                }
            }
            // An empty body answers nothing. The batch's commands have already stopped waiting.
            if (reply.length > 0) {
                Command2 cmd = new Command2(new DataInputStream(new ByteArrayInputStream(reply)));
                // The server keeps the HTTP session in arg2; later requests from the source carry
                // it.
                if (router != null && cmd.arg2 != -1) {
                    router.setParam2(cmd.arg2);
                }
                received(cmd, requests);
            }
        } catch (Throwable t) {
            // Each handler's handles is given the request itself as the notice of failure.
            for (int i = 0; i < batch.size(); ++i) {
                Object item = batch.elementAt(i);
                if (item instanceof Command2 && ((Command2) item).handler != null) {
                    ((Command2) item).handler.handles((Command2) item);
                }
            }
            report(t, t instanceof InterruptedIOException ? "timeout" : "noConnect",
                    t instanceof InterruptedIOException ? "网络连接超时" : "无法连接服务器");
        } finally {
            // After a failure the batch's commands are still waiting. Removing them keeps
            // hasReadyPacket from staying true for a request that will never be answered.
            synchronized (this) {
                for (int i = 0; i < batch.size(); ++i) {
                    int index = pending.indexOf(batch.elementAt(i));
                    if (index != -1) {
                        pending.removeElementAt(index);
                        pendingTimes.removeElementAt(index);
                    }
                }
            }
        }
    }

    /**
     * The request body: raw blocks first, then the single command or a group of all of them.
     */
    final byte[] encode(Vector batch) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector commands = new Vector();
        // Raw blocks go first whatever their place in the queue: [c1, raw] is written as raw, then
        // c1.
        for (int i = 0; i < batch.size(); ++i) {
            Object item = batch.elementAt(i);
            if (item instanceof Command2) {
                commands.addElement(item);
            } else {
                out.write((byte[]) item);
            }
        }
        // A batch of raw blocks only has no command. With no raw blocks either, the body is empty.
        if (commands.size() == 1) {
            ((Command2) commands.elementAt(0)).writeTo(out);
        } else if (commands.size() > 1) {
            Command2[] group = new Command2[commands.size()];
            commands.copyInto(group);
            CommandSource.createGroup(group).writeTo(out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Posts the body and returns the response body; a status other than 200 is an error.
     */
    protected byte[] post(byte[] body) throws IOException {
        return AddressCommand.fetch("http://" + host, body);
    }

    /**
     * Records a command as waiting for its reply and tells the listener.
     */
    protected final void sent(Command2 cmd) {
        // For the socket form, which writes commands itself.
        waiting(cmd);
        notifySent(cmd);
    }

    private synchronized void waiting(Command2 cmd) {
        pending.addElement(cmd);
        pendingTimes.addElement(new Long(System.currentTimeMillis()));
    }

    /**
     * The payload is rewound first so the listener can read it.
     */
    private void notifySent(Command2 cmd) {
        if (listener != null) {
            cmd.data.rewind();
            listener.onSent(cmd);
        }
    }

    /**
     * A reply as read from the wire: each command of a group, or the single command, first takes
     * over the request it answers, then the listener sees the reply whole, then each command is
     * delivered.
     */
    protected final void received(Command2 reply) {
        received(reply, null);
    }

    private void received(Command2 reply, Vector requests) {
        Command2[] commands = reply.data.getItems();
        // A non-root command, or one without items, is itself the only reply.
        if (!reply.isRoot() || commands == null) {
            commands = new Command2[] {reply};
        }
        for (int i = 0; i < commands.length; ++i) {
            // Matched before the listener runs, so onReceived sees replies that already carry
            // their request's handler, source and state.
            Command2 request = takeRequest(commands[i], requests);
            if (request != null) {
                commands[i].copyFrom(request);
            }
        }
        if (listener != null) {
            // A failing listener is logged and delivery goes on.
            try {
                listener.onReceived(reply);
            } catch (Exception e) {
                DebugConsole.logError("onReceived " + reply, e);
            }
        }
        for (int i = 0; i < commands.length; ++i) {
            deliver(commands[i]);
        }
    }

    private void deliver(Command2 cmd) {
        // A reply that took over no source is credited to the router.
        if (cmd.source == null) {
            cmd.source = router;
        }
        try {
            // The first taker wins, and the later ones are not asked.
            if (cmd.handler != null && route(cmd.handler, cmd)) {
                return;
            }
            if (router != null && route(router, cmd)) {
                return;
            }
            // MainMIDlet.registerHandler registers the handlers on the shared source.
            if (router != CommandSource.instance) {
                // Skipped when the router is the shared source, because it has already been asked.
                route(CommandSource.instance, cmd);
            }
        } catch (Exception e) {
            DebugConsole.logError("deliver " + cmd, e);
        }
    }

    private static boolean route(PacketHandler handler, Command2 cmd) {
        if (cmd.kind < 0) {
            return handler.handles(cmd);
        }
        return handler.accepts(cmd);
    }

    /**
     * Removes and returns the request the reply answers (same sequence, major and minor) from the
     * given candidates, or from the waiting commands when there are none; null when none matches.
     */
    private synchronized Command2 takeRequest(Command2 reply, Vector requests) {
        // The socket form passes null and matches against every waiting command. The first match
        // wins, so two requests with the same sequence, major and minor are answered in list
        // order, oldest first.
        Vector candidates = requests != null ? requests : pending;
        for (int i = 0; i < candidates.size(); ++i) {
            Command2 request = (Command2) candidates.elementAt(i);
            if (request.sequence == reply.sequence && request.major == reply.major
                    && request.minor == reply.minor) {
                candidates.removeElementAt(i);
                if (candidates == pending) {
                    // Only pending has a time list to keep in step.
                    pendingTimes.removeElementAt(i);
                }
                return request;
            }
        }
        return null;
    }

    protected final void report(Throwable t, String type, String message) {
        // Logged with the connection's name and host before the listener hears of it.
        DebugConsole.logError(name + " " + host, t);
        if (listener != null) {
            listener.onError(t, type, message);
        }
    }
}
