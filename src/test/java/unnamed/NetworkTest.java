/*
 * Tests the packet connection layer from end to end. Commands built through a CommandSource are
 * queued on a PacketConnection, framed, then posted or written to a socket. Each reply is routed
 * back by sequence to the command's own handler, otherwise to the source's listeners, otherwise to
 * CommandSource.instance. Loopback parses each posted body and answers it in process, so a test
 * calls run() on its own thread and can inspect every request; the socket test uses a real local
 * ServerSocket instead. Events turns listener callbacks into strings, so one assertEquals checks
 * their order. Version codes are major*256 plus the signed minor, e.g. 1*256+4 = 260 and 1*256-7 =
 * 249.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class NetworkTest {

    @BeforeClass
    public static void setUp() {
        // A failure is logged through DebugConsole, whose soft-key commands need a device.
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
    }

    /** An HTTP connection whose server is the answer method, run on the test thread. */
    static class Loopback extends PacketConnection {
        /**
         * Every parsed request body, in arrival order; tests read element 0 to see what went over
         * the wire.
         */
        final Vector requests = new Vector();

        Loopback() {
            super(1);
        }

        /**
         * Empty, so nothing runs in the background: each test drives the exchange by calling run()
         * itself, and post runs on that same thread.
         */
        protected void start() {
        }

        protected byte[] post(byte[] body) throws IOException {
            // The body is parsed back into a Command2, so tests assert on what the server would
            // see; for a batch this is the group command whose data holds the children.
            Command2 request = new Command2(new DataInputStream(new ByteArrayInputStream(body)));
            requests.addElement(request);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The answer is serialised with writeTo, the same framing the request used, and its
            // bytes become the response.
            answer(request).writeTo(new DataOutputStream(bytes));
            return bytes.toByteArray();
        }

        /** Echoes a single request with its first string upper-cased. */
        Command2 answer(Command2 request) throws IOException {
            // The first string of the request becomes the reply text, e.g. "user" comes back as
            // "USER".
            return reply(request, request.readString().toUpperCase());
        }
    }

    static Command2 reply(Command2 request, String text) {
        // Keeping the request's major, minor and sequence lets the connection match the reply to
        // the waiting command. Kind 0, revision 1, arg1 7 and arg2 8 are fixed, and the first test
        // expects the source to carry arg2 8 afterwards.
        Command2 reply = new Command2((byte) 0, request.major, request.minor, (byte) 1, 7, 8, request.sequence);
        reply.writeString(text);
        return reply;
    }

    /** Records what it is given; takes only the commands of the given major. */
    static class Recorder implements PacketHandler {
        /**
         * Only accepts filters on this major; handles takes every command given to it and returns
         * true.
         */
        final int major;
        final Vector accepted = new Vector();
        final Vector handled = new Vector();

        Recorder(int major) {
            this.major = major;
        }

        public boolean handles(Command2 cmd) {
            // In these tests handles is reached by the kind -100 failure in the batch and by
            // requests whose post threw. The entry pairs version code and kind, e.g. "267:-100".
            handled.addElement(cmd.versionCode() + ":" + cmd.kind);
            return true;
        }

        public boolean accepts(Command2 cmd) {
            if (cmd.major != major) {
                return false;
            }
            // The entry pairs the version code with the first string of the payload, e.g.
            // "260:USER".
            accepted.addElement(cmd.versionCode() + ":" + cmd.readString());
            return true;
        }
    }

    static class Events implements ConnectionListener {
        final Vector seen = new Vector();
        /**
         * Set only by tests that want the busy/idle suffixes; while it is null, onConnect records
         * plain "connect".
         */
        PacketConnection connection;

        public void onConnect() {
            // MainMIDlet shows the wait overlay here when a ready command is in flight.
            seen.addElement(connection != null && connection.hasReadyPacket() ? "connect busy" : "connect");
        }

        public void onDisconnect() {
            seen.addElement("disconnect");
        }

        public void onSent(Command2 cmd) {
            seen.addElement("sent " + cmd.versionCode());
        }

        public void onError(Throwable t, Object source, String msg) {
            seen.addElement("error " + source);
        }

        public void onReceived(Command2 cmd) {
            // MainMIDlet hides the wait overlay here only when nothing is still waiting.
            seen.addElement("received " + cmd.kind + (connection.hasReadyPacket() ? " busy" : " idle"));
        }
    }

    private static CommandSource source(PacketConnection connection) {
        // Each test gets its own source whose parent is the given connection, so the commands it
        // creates are dispatched onto that connection.
        CommandSource source = CommandSource.create("t", (byte) 0, (byte) 1, -1, -1);
        source.setParent(connection);
        return source;
    }

    @Test
    public void requestTravelsFramedAndItsReplyReachesItsOwnHandler() {
        Loopback connection = new Loopback();
        Events events = new Events();
        events.connection = connection;
        connection.setListener(events);
        CommandSource source = source(connection);
        Recorder own = new Recorder(1);
        Recorder router = new Recorder(1);
        source.addListener(router);

        // The handler is set on the command itself, so its reply goes to own even though router,
        // registered on the source, takes the same major.
        Command2 login = source.createCommand((byte) 1, (byte) 4).writeString("user").setHandler(own).dispatch();
        // Dispatch only queues the command: the packet stays ready until run() sends it.
        assertTrue(connection.hasReadyPacket());
        connection.run();

        Command2 wire = (Command2) connection.requests.elementAt(0);
        assertEquals(0, wire.kind);
        // 1*256+4 = 260.
        assertEquals(260, wire.versionCode());
        assertEquals(1, wire.revision);
        assertEquals(-1, wire.arg1);
        // The wire sequence equals the command's, which is what ties the reply back to login.
        assertEquals(login.sequence, wire.sequence);
        assertEquals("[260:USER]", own.accepted.toString());
        // router stays empty: the reply went only to the command's own handler.
        assertTrue(router.accepted.isEmpty());
        assertFalse(connection.hasReadyPacket());
        // The command was ready, so onConnect saw a queued packet ("busy"); when the reply arrived
        // the queue was empty ("idle").
        assertEquals("[connect busy, sent 260, received 0 idle]", events.seen.toString());
        // The session the server put in arg2 is carried by the source from now on.
        assertEquals(8, source.getParam2());
    }

    @Test
    public void batchGoesOutAsOneGroupAndGroupedRepliesAreSplitByRequest() {
        // The server answers the group out of order, adds an unsolicited push with sequence 0 and
        // turns the third request into a kind -100 failure. This shows replies are matched by
        // sequence, not by position.
        Loopback connection = new Loopback() {
            Command2 answer(Command2 group) {
                Command2[] sent = group.data.getItems();
                Command2 push = new Command2((byte) 0, (byte) 1, (byte) -7, (byte) 1, -1, -1, (short) 0);
                push.writeString("notice");
                Command2 failure = new Command2((byte) -100, sent[2].major, sent[2].minor, (byte) 1, -1, -1, sent[2].sequence);
                return CommandSource.createGroup(new Command2[] {
                    reply(sent[1], "second"), push, reply(sent[0], "first"), failure});
            }
        };
        // A batch size of 10 leaves room for all three queued commands, so run() posts only once.
        connection.batchSize = 10;
        CommandSource source = source(connection);
        Recorder router = new Recorder(1);
        source.addListener(router);
        Recorder fetch = new Recorder(101);
        // 101*256+11 = 25867; setReady(false) does not keep this command out of the group.
        source.createCommand((byte) 101, (byte) 11).writeString("a").setHandler(fetch).setReady(false).dispatch();
        source.createCommand((byte) 1, (byte) 6).writeString("b").dispatch();
        source.createCommand((byte) 1, (byte) 11).writeString("c").dispatch();
        connection.run();

        assertEquals(1, connection.requests.size());
        Command2 group = (Command2) connection.requests.elementAt(0);
        // The single posted request is a group whose data holds the children in dispatch order.
        assertTrue(group.isRoot());
        Command2[] children = group.data.getItems();
        assertEquals(3, children.length);
        assertEquals(25867, children[0].versionCode());
        assertEquals("a", children[0].readString());
        assertEquals("c", children[2].readString());
        // The reply to the first request comes third in the group but still reaches fetch.
        assertEquals("[25867:first]", fetch.accepted.toString());
        // 262 = 1*256+6 is the second request's reply; 249 = 1*256-7 is the push, which has no
        // waiting request and falls to the source's listener.
        assertEquals("[262:second, 249:notice]", router.accepted.toString());
        // The failure reply to the third request, 1*256+11 = 267, goes to handles with its kind
        // instead of to accepts.
        assertEquals("[267:-100]", router.handled.toString());
    }

    @Test
    public void repliesTheSourceDoesNotTakeReachTheRegisteredHandlers() {
        // MainMIDlet.registerHandler puts every handler on CommandSource.instance, not on the
        // sources of the login, resource and game connections.
        final Vector taken = new Vector();
        // This handler is added to the shared static instance and stays there after the test; it
        // takes only major 99, so other tests' replies pass it by.
        CommandSource.instance.addListener(new PacketHandler() {
            public boolean handles(Command2 cmd) {
                return false;
            }

            public boolean accepts(Command2 cmd) {
                // taken.add returns true, so a matching command is both recorded and accepted.
                return cmd.major == 99 && taken.add(cmd.versionCode() + ":" + cmd.readString());
            }
        });
        Loopback connection = new Loopback();
        // This source has no listener and the command has no handler, so the reply can only reach
        // CommandSource.instance.
        source(connection).createCommand((byte) 99, (byte) 1).writeString("x").dispatch();
        connection.run();
        // 99*256+1 = 25345, and the Loopback upper-cased "x".
        assertEquals("[25345:X]", taken.toString());
    }

    @Test
    public void failedRequestsGoToTheirHandlersAndTheListenerHearsTheKind() {
        // A one-element array lets the anonymous post throw whichever exception the test stores
        // before each run().
        final IOException[] failure = new IOException[1];
        Loopback connection = new Loopback() {
            protected byte[] post(byte[] body) throws IOException {
                throw failure[0];
            }
        };
        // events.connection stays null, so onConnect records plain "connect".
        Events events = new Events();
        connection.setListener(events);
        CommandSource source = source(connection);
        Recorder own = new Recorder(101);
        // An InterruptedIOException reaches the listener as a timeout, a plain IOException as
        // noConnect.
        failure[0] = new java.io.InterruptedIOException("read timed out");
        source.createCommand((byte) 101, (byte) 11).setHandler(own).dispatch();
        connection.run();
        failure[0] = new IOException("refused");
        source.createCommand((byte) 1, (byte) 8).dispatch();
        connection.run();
        // The failed request reaches its own handler's handles with kind 0; the second command has
        // no handler, so nothing records it.
        assertEquals("[25867:0]", own.handled.toString());
        assertEquals("[connect, error timeout, connect, error noConnect]", events.seen.toString());
        // A failed post still empties the queue.
        assertFalse(connection.hasReadyPacket());
    }

    @Test
    public void batchSizeSplitsTheQueueAndRawBytesLeadTheBody() {
        final Vector bodies = new Vector();
        // Captures the raw bodies and returns an empty response, so the framing bytes are checked
        // without any reply handling.
        Loopback connection = new Loopback() {
            protected byte[] post(byte[] body) throws IOException {
                bodies.addElement(body);
                return new byte[0];
            }
        };
        // With three commands and a batch size of 2, run() posts twice: two commands, then one.
        connection.batchSize = 2;
        CommandSource source = source(connection);
        // Raw bytes queued before the commands go first in the next body.
        connection.writeBytes(new byte[] {10, 1, 2, -1, -1});
        for (int i = 0; i < 3; ++i) {
            source.createCommand((byte) 2, (byte) 24).dispatch();
        }
        connection.run();
        assertEquals(2, bodies.size());
        byte[] first = (byte[]) bodies.elementAt(0);
        // The five raw bytes lead the first body, so byte 0 is 10 and what follows them starts at
        // index 5.
        assertEquals(10, first[0]);
        assertEquals(-1, first[5]);
        // The bitwise AND is -1 only when each of bytes 6 to 9 is -1.
        assertEquals(-1, first[6] & first[7] & first[8] & first[9]);
        // The raw bytes go out only once: the second body starts straight away with a 0 byte.
        assertEquals(0, ((byte[]) bodies.elementAt(1))[0]);
        assertFalse(connection.hasReadyPacket());
    }

    @Test
    public void resourceRequestCopiesTheTemplateWithAFreshSequence() {
        Loopback connection = new Loopback();
        CommandSource source = source(connection);
        // The template is only created and never dispatched.
        Command2 template = source.createCommand((byte) 101, (byte) 11).setReady(false);
        // The loader built from the template gives a new request with the template's major and
        // minor, carrying the file name.
        Command2 request = template.source.getLoader(template).createRequest("bg_0.cpng");
        assertEquals(25867, request.versionCode());
        // A fresh sequence keeps this request's reply from being matched to the template or to
        // another resource request.
        assertFalse(request.sequence == template.sequence);
        assertFalse(request.isComplete());
        // The name was written into the data, so the read position goes back to the start before
        // the name is read.
        request.data.rewind();
        assertEquals("bg_0.cpng", request.readString());
    }

    @Test
    public void aMissingImageIsFetchedWithoutAWaitAndTheOpenPageShowsIt() throws Exception {
        // HeadlessPhone.game() is needed before ModelCache and Game are used.
        HeadlessPhone.game();
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The bytes of a bundled image become the server's answer to every request, whatever name
        // it asks for.
        InputStream in = ModelCache.openResource("eq_2001.cpng");
        for (int b = in.read(); b >= 0; b = in.read()) record.write(b);
        Loopback connection = new Loopback() {
            Command2 answer(Command2 request) {
                // The payload is an int length followed by the image bytes.
                return new Command2((byte) 0, request.major, request.minor, (byte) 1, 7, 8, request.sequence)
                    .writeInt(record.size()).writeBytes(record.toByteArray());
            }
        };
        Events events = new Events();
        events.connection = connection;
        connection.setListener(events);
        // The cache's remote loader is a template command on the loopback connection.
        ModelCache.INSTANCE.remoteLoader = source(connection).createCommand((byte) 101, (byte) 11).setReady(false);
        RootScreen page = new RootScreen();
        ImageWidget star = new ImageWidget();
        page.addChild(star);
        // A source that is not in the cache queues a request for it, seen below as "sent 25867".
        star.setSource("ui_star.cpng");

        connection.run(); // the reply comes before the page is shown

        // Only the send and the reply are recorded, and the queue is idle afterwards: no connect
        // entry means the fetch never made the connection busy.
        assertEquals("[sent 25867, received 0 idle]", events.seen.toString());
        page.showDisplay();
        Game.getInstance().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // After the paint, the widget lays out the fetched image and its width at 176 available is
        // 16.
        assertEquals(16, star.computeSize(176).width);
    }

    private static void waitFor(Vector list, int size) throws InterruptedException {
        // Polls every 10 ms for at most 200 rounds, about 2 seconds, and returns quietly on
        // timeout; the caller's asserts then report the failure.
        for (int i = 0; i < 200 && list.size() < size; ++i) {
            Thread.sleep(10);
        }
    }

    @Test
    public void socketSendsSessionIdFirstThenCommandsAndRawBytesInOrder() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back.
        ServerSocket server = new ServerSocket(0);
        PacketConnection connection = PacketConnection.create(2);
        connection.setHost("127.0.0.1:" + server.getLocalPort());
        // The five session-id bytes are written on the socket first, before any command.
        connection.setSessionId(new byte[] {10, 3, 4, -1, -1});
        Events events = new Events();
        events.connection = connection;
        connection.setListener(events);
        CommandSource source = source(connection);
        Recorder router = new Recorder(3);
        source.addListener(router);
        Recorder own = new Recorder(2);
        // Dispatching on this connection makes the client connect, so accept() below returns.
        source.createCommand((byte) 2, (byte) 1).writeString("roles").setHandler(own).dispatch();

        Socket socket = server.accept();
        // A read fails after 2 seconds instead of blocking the test forever if the client sends
        // less than expected.
        socket.setSoTimeout(2000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[5];
        in.readFully(head);
        assertEquals(10, head[0]);
        assertEquals(4, head[2]);
        // The command frame follows the session id directly: 2*256+1 = 513.
        Command2 request = new Command2(in);
        assertEquals(513, request.versionCode());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // A push for major 3, minor -1 (3*256-1 = 767) with no request behind it is written before
        // the reply; it still goes to router, and the reply to own.
        Command2 push = new Command2((byte) 0, (byte) 3, (byte) -1, (byte) 1, -1, -1, (short) 0);
        push.writeString("map");
        push.writeTo(out);
        reply(request, "list").writeTo(out);
        out.flush();
        // Replies are read on the connection's own thread, so the test waits for both handlers
        // before asserting.
        waitFor(own.accepted, 1);
        waitFor(router.accepted, 1);
        assertEquals("[513:list]", own.accepted.toString());
        assertEquals("[767:map]", router.accepted.toString());
        assertFalse(connection.hasReadyPacket());

        // Line switch: the raw header goes out before the command queued after it.
        connection.writeBytes(new byte[] {10, 3, 5, -1, -1});
        // The raw bytes queued first go out before this command: five bytes with 5 at index 2,
        // then 2*256+24 = 536.
        source.createCommand((byte) 2, (byte) 24).writeByte((byte) 4).dispatch();
        in.readFully(head);
        assertEquals(5, head[2]);
        assertEquals(536, new Command2(in).versionCode());

        // Closing ends the stream the server side reads (-1), and the listener's last entry is
        // disconnect.
        connection.close2();
        assertEquals(-1, in.read());
        assertEquals("disconnect", events.seen.lastElement());
        socket.close();
        server.close();
    }
}
