package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The game connection over a TCP socket to "socket://" + host. A SocketSenderThread calls sendNext
 * every 100 ms: it connects on the first queued item, writes the session id first, then writes
 * the queue in order. A reader thread reads reply and push commands until the socket closes.
 */
final class SocketPacketConnection extends PacketConnection {

    private StreamConnection socket;

    private DataOutputStream out;

    private DataInputStream in;

    private SocketSenderThread sender;

    SocketPacketConnection(int netType) {
        super(netType);
    }

    protected final void start() {
        synchronized (this) {
            if (sender == null) {
                sender = new SocketSenderThread(this);
            }
        }
    }

    /**
     * Writes everything queued, connecting first when needed. A failed connect is reported as
     * "noConnect" and a failed write as "disconnect"; both are rethrown so the sender thread
     * closes the connection.
     */
    public final void sendNext() throws IOException {
        // A null out means no socket is open yet; with nothing queued, no connection is opened.
        if (out == null) {
            synchronized (this) {
                if (outgoing.isEmpty()) {
                    return;
                }
            }
            connect();
        }
        try {
            boolean wrote = false;
            Object item;
            while ((item = next()) != null) {
                if (item instanceof Command2) {
                    // Waiting before it is written, so a reply the reader takes at once finds it.
                    sent((Command2) item);
                    ((Command2) item).writeTo(out);
                    // Each command is flushed as soon as it is written; raw byte items share the
                    // single flush after the loop.
                    out.flush();
                } else {
                    out.write((byte[]) item);
                }
                wrote = true;
            }
            if (wrote) {
                out.flush();
            }
        } catch (IOException e) {
            // An error after close2 has run is rethrown without being reported.
            if (!closed) {
                report(e, "disconnect", "网络连接已断开");
            }
            throw e;
        }
    }

    /**
     * Takes the head under the lock, so items queued meanwhile keep their order.
     */
    private synchronized Object next() {
        if (outgoing.isEmpty()) {
            return null;
        }
        Object item = outgoing.elementAt(0);
        outgoing.removeElementAt(0);
        return item;
    }

    private void connect() throws IOException {
        DataInputStream input;
        try {
            socket = (StreamConnection) Connector.open("socket://" + host, Connector.READ_WRITE, true);
            out = socket.openDataOutputStream();
            input = socket.openDataInputStream();
            // The session id goes out before any queued item.
            if (sessionId != null) {
                out.write(sessionId);
                out.flush();
            }
        } catch (IOException e) {
            report(e, "noConnect", "无法连接服务器");
            throw e;
        }
        in = input;
        // in is set only after the handshake write succeeded; each Reader compares its own stream
        // with in to tell whether it still serves the current socket.
        new Thread(new Reader(input)).start();
        if (listener != null) {
            listener.onConnect();
        }
    }

    /**
     * Stops the sender, closes the socket and drops everything queued.
     */
    public final void close2() {
        SocketSenderThread oldSender;
        boolean wasOpen;
        synchronized (this) {
            // Taking the sender under the lock means a second close2 finds null and does not stop
            // it again.
            oldSender = sender;
            sender = null;
            // Only a connection whose output was open reports onDisconnect.
            wasOpen = out != null;
        }
        super.close2();
        if (oldSender != null) {
            oldSender.stop();
        }
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            DebugConsole.logError("close " + name, e);
        }
        in = null;
        out = null;
        socket = null;
        if (wasOpen && listener != null) {
            listener.onDisconnect();
        }
    }

    /**
     * Reads commands from one socket until it fails; a failure on the current socket that was not
     * closed on purpose is reported as "disconnect".
     */
    private final class Reader implements Runnable {

        private final DataInputStream input;

        Reader(DataInputStream input) {
            this.input = input;
        }

        public void run() {
            try {
                while (true) {
                    received(new Command2(input));
                }
            } catch (Throwable t) {
                // A reader of an earlier socket, or one stopped by close2, ends silently.
                if (input == in && !closed) {
                    report(t, "disconnect", "网络连接已断开");
                    close2();
                }
            }
        }
    }
}
