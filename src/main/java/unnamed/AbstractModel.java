package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * <pre>
 * Base of every loaded record ("model"): from the jar, RMS, a package or a server reply.
 * Record layout (big-endian):
 * | type tag 4 | length 4 | name (UTF) | flags 1 | compressionFlags 1 | extra 1 | body | end tag 4
 * length counts the whole record, both tags included, so the body size follows from it.
 * flags is the cache policy kept in encoding (0 never cached, 1 permanent, 2/3 evictable).
 * </pre>
 */
public abstract class AbstractModel implements PacketHandler {
    public String name;
    public int length;
    public byte flags;
    public byte compressionFlags;
    public byte extra;
    public long loadTime;
    /** Cache policy read by ModelCache; models made without a header are kept while young. */
    public int encoding = 3;
    public int width;
    public int height;

    private int bodySize;
    private TileMapView listener;

    protected AbstractModel() {
    }

    /**
     * With hasMarker the stream still starts with the type tag and ends with the end tag, and
     * both are read here; otherwise the caller handles the tags.
     */
    protected AbstractModel(InputStream in, boolean hasMarker) {
        load(in, hasMarker);
    }

    protected abstract void readBody(DataInputStream stream) throws IOException;

    /**
     * Reads header and body (and the tags when framed). Any body bytes readBody leaves unread are
     * skipped, so the stream always ends up at the end tag.
     */
    protected void load(InputStream input, boolean framed) {
        try {
            loadTime = System.currentTimeMillis();
            // An incoming DataInputStream is used as it is, so the header and body reads advance
            // the caller's own stream.
            DataInputStream stream = input instanceof DataInputStream ? (DataInputStream) input : new DataInputStream(input);
            if (framed) {
                // The type tag is only skipped here; its value is not looked at.
                stream.readInt();
            }
            DataInputStream body = readHeader(stream);
            readBody(body);
            // Drains whatever readBody left of the body, so the end tag read below, and any record
            // after it, start at the right byte even when a subclass reads less than its body.
            while (body.read() >= 0) {
            }
            if (framed) {
                stream.readInt();
            }
        } catch (IOException e) {
            // name is still null when the failure comes before the name is read, so the message
            // then starts with "null".
            throw new RuntimeException(name + ": " + e.toString());
        }
    }

    /**
     * Reads length, name and the three flag bytes, and returns a stream limited to the body, whose
     * available() is the number of body bytes left.
     */
    protected final DataInputStream readHeader(DataInputStream stream) throws IOException {
        length = stream.readInt();
        name = stream.readUTF();
        flags = stream.readByte();
        compressionFlags = stream.readByte();
        extra = stream.readByte();
        encoding = flags;
        // The length covers the type tag (4), the length itself (4), the UTF prefix (2), the name
        // bytes, the three flag bytes and the end tag (4), framed or not. Example: length 100 with
        // name "ab" leaves 100-4-4-2-2-3-4 = 81 body bytes.
        bodySize = length - 4 - 4 - 2 - utfLength(name) - 3 - 4;
        return new DataInputStream(new Body(stream, bodySize));
    }

    protected final int getBodySize() {
        return bodySize;
    }

    /** Byte count of the modified UTF-8 form written by writeUTF, without its length prefix. */
    private static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Modified UTF-8 writes the zero char in two bytes, so 0 falls in the two-byte case
            // along with 0x80-0x7ff.
            n += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return n;
    }

    public Image getImage() {
        return null;
    }

    /** Called on each cache hit: a used model counts as young again. */
    public void refresh() {
        loadTime = System.currentTimeMillis();
    }

    /** The view is told (onAction 1) when a server reply has filled this model. */
    public void setListener(TileMapView view) {
        listener = view;
    }

    /** A failed fetch leaves the model empty; nothing else handles it. */
    public boolean handles(Command2 cmd) {
        return true;
    }

    /**
     * Reply to a remote fetch: s4 len + len bytes holding the complete record.
     */
    public boolean accepts(Command2 cmd) {
        try {
            DataInputStream in = cmd.data.input;
            // A negative length throws here and is caught below as a parse failure. The model's
            // fields then stay as they were and the listener is not told.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            load(new ByteArrayInputStream(data), true);
            if (listener != null) {
                listener.onAction(1, this);
            }
            // The page open at the next frame lays out again (on the painting thread, after the event
            // that may still be showing it), so an image it shows from this model gets its size.
            Game.refreshPage = true;
        } catch (Exception e) {
            DebugConsole.logError("从服务器获得Model " + name + "解析异常", e);
        }
        return true;
    }

    /** Reads at most the body's bytes from the record stream. */
    private static final class Body extends InputStream {
        private final InputStream in;
        private int remaining;

        Body(InputStream in, int size) {
            this.in = in;
            this.remaining = size;
        }

        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b >= 0) {
                remaining--;
            }
            return b;
        }

        /** Fills as much of the request as the body holds, so short reads only happen at the end. */
        public int read(byte[] buf, int off, int len) throws IOException {
            if (remaining <= 0) {
                // A zero-length request returns 0 even at the end, as the InputStream contract
                // requires.
                return len == 0 ? 0 : -1;
            }
            if (len > remaining) {
                len = remaining;
            }
            int done = 0;
            while (done < len) {
                int n = in.read(buf, off + done, len - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
            remaining -= done;
            // Returns -1 only when the underlying stream ended before this call read any byte.
            return done == 0 && len > 0 ? -1 : done;
        }

        public int available() {
            return remaining;
        }
    }
}
