package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * A named one-shot HTTP request (for example the proxy list at initUrl?pgid=10) whose response
 * body goes to a ResponseListener, and the carrier of a server notice shown in the system banner.
 */
public final class AddressCommand implements Runnable {

    /** The update type reported for failures of the phone number fetch. */
    public static final int PHONE_NUMBER = -99;

    private final String name;

    private final int type;

    private int netType;

    private ResponseListener listener;

    private MIDlet midlet;

    private int updateType;

    private String url;

    private byte[] body;

    private boolean shown;

    private String notice;

    public AddressCommand(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public final void setNetType(int netType) {
        this.netType = netType;
    }

    public final void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Fetches "http://" + url, a GET or, when body is a byte array, a POST of it. The response
     * body goes to onData(updateType, bytes) and a failure to onFailure(updateType, t, "timeout"
     * or "noConnect", message). With wait the request runs on the calling thread, otherwise on its
     * own.
     */
    public final void request(int updateType, String url, Object body, boolean wait) {
        this.updateType = updateType;
        this.url = url;
        // Anything but a byte array, a String included, makes the request a GET.
        this.body = body instanceof byte[] ? (byte[]) body : null;
        if (wait) {
            run();
        } else {
            // The listener is then called on the new thread, not on the caller's.
            new Thread(this).start();
        }
    }

    public final void run() {
        byte[] result;
        try {
            result = fetch("http://" + url, body);
        } catch (Throwable t) {
            if (listener != null) {
                // Only an InterruptedIOException counts as a timeout. Any other throwable, a
                // non-200 status included, is reported as noConnect.
                boolean timeout = t instanceof InterruptedIOException;
                listener.onFailure(updateType, t, timeout ? "timeout" : "noConnect",
                        name + (timeout ? " 网络连接超时" : " 无法连接服务器"));
            }
            return;
        }
        if (listener != null) {
            listener.onData(updateType, result);
        }
    }

    /**
     * GETs the address, or POSTs the body when there is one, and returns the response body; a
     * status other than 200 is an error.
     */
    static byte[] fetch(String address, byte[] body) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // The last argument asks for timeout exceptions, which arrive as
            // InterruptedIOException.
            connection = (HttpConnection) Connector.open(address,
                    body != null ? Connector.READ_WRITE : Connector.READ, true);
            if (body != null) {
                // Method and headers are set before the output stream is opened, since
                // HttpConnection refuses them afterwards.
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Checked before the body is read, so an error response never reaches onData.
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            in = connection.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        } finally {
            // Both are closed on every path, including a thrown status or read error.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /** Phone number fetches in progress on the calling thread's stack. */
    private static int phoneFetches;

    /**
     * The phone number as the text body of a GET to the address in the MIDlet property
     * "PhoneUrl" (host/path without scheme), or null when there is no such property, the body is
     * empty or the fetch fails. Failures reach the MIDlet as onFailure(-99, ...) when it is a
     * ResponseListener; a fetch started from that callback runs once more, a deeper one returns
     * null at once.
     */
    public static String fetchPhoneNumber(int netType, MIDlet midlet) {
        String address = midlet.getAppProperty("PhoneUrl");
        // phoneFetches counts the fetches already on the stack. The top-level call runs at 0 and
        // one started from its failure callback runs at 1. A third level gets null without any
        // request.
        if (address == null || address.length() == 0 || phoneFetches >= 2) {
            return null;
        }
        ++phoneFetches;
        try {
            String phone = new String(fetch("http://" + address, null), "UTF-8").trim();
            // A body of only whitespace counts as no number.
            return phone.length() > 0 ? phone : null;
        } catch (Throwable t) {
            if (midlet instanceof ResponseListener) {
                boolean timeout = t instanceof InterruptedIOException;
                ((ResponseListener) midlet).onFailure(PHONE_NUMBER, t, timeout ? "timeout" : "noConnect",
                        "phone " + address);
            }
            return null;
        } finally {
            // Lowered on every exit, so a failed fetch does not block later ones.
            --phoneFetches;
        }
    }

    /**
     * Marks the notice for display; the text (set before or after) then goes to the system
     * banner.
     */
    public final void show(int mode, Object arg, boolean modal, boolean banner) {
        shown = true;
        postNotice();
    }

    public final void setNotice(String notice) {
        this.notice = notice;
        postNotice();
    }

    private void postNotice() {
        // Posts only after both show and setNotice have run, in either order; every later call of
        // either posts the notice again. With no ChatPanel yet, nothing is posted or kept for
        // later.
        if (shown && notice != null && ChatPanel.instance != null) {
            ChatPanel.instance.addToChannel("systm", notice);
            // The banners only run once started, so they are started here as a chat push does.
            ChatPanel.instance.startScrolls((byte) 1);
        }
    }
}
