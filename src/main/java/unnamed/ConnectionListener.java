/*
 * Callbacks a connection makes on connect, disconnect, send, receive and error.
 */
package unnamed;

public interface ConnectionListener {
    void onConnect();

    void onDisconnect();

    void onSent(Command2 cmd);

    void onError(Throwable t, Object source, String msg);

    void onReceived(Command2 cmd);
}
