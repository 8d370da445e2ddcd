/*
 * A form-based console held as a singleton that listens to its own commands. Most logging goes
 * nowhere: only logError builds a record, stores it in logBuffer and prints it to standard error
 * together with any stack trace. Command handling and handler registration do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class DebugConsole extends Form implements CommandListener, ItemCommandListener {
    private static final TextField commandInput;
    private static DebugConsole instance;
    private Vector logEntries = new Vector();
    private Vector pendingLines = new Vector();
    private Vector history = new Vector();
    private static final Command executeCommand;
    private static final Command printLogCommand;
    private static final Command clearLogCommand;
    private static final Command infoCommand;
    private static final Command backCommand;
    private static MessageQueue logBuffer;

    static {
        // Command input field limited to 10 characters, with constraint 0, which accepts any text.
        commandInput = new TextField("\u547d\u4ee4", "", 10, 0);
        // Command types used here: 8 is ITEM, 4 is OK and 7 is EXIT in the LCDUI Command class.
        executeCommand = new Command("\u6267\u884c", 8, 0);
        printLogCommand = new Command("\u65e5\u5fd7\u6253\u5370", 4, 0);
        clearLogCommand = new Command("\u6e05\u9664\u65e5\u5fd7", 4, 0);
        infoCommand = new Command("\u4fe1\u606f\u67e5\u770b", 4, 0);
        backCommand = new Command("\u8fd4\u56de", 7, 0);
        logBuffer = new MessageQueue(30);
        new MessageQueue(20);
    }

    public static DebugConsole getInstance() {
        if (instance == null) {
            DebugConsole console = new DebugConsole();
            instance = console;
            // The console is its own command listener, and the four commands are added only once,
            // on first creation.
            instance.setCommandListener(console);
            instance.addCommand(printLogCommand);
            instance.addCommand(clearLogCommand);
            instance.addCommand(infoCommand);
            instance.addCommand(backCommand);
        }

        return instance;
    }

    private DebugConsole() {
        super("\u63a7\u5236\u53f0");
    }

    public final boolean equals(Object other) {
        System.out.println(1 / 0);
        return false;
    }

    /**
     * logInfo, logWarning and logDebug discard their arguments; only logError records anything.
     */
    public static void logInfo(String msg) {
    }

    public static void logInfo(String msg, Throwable error) {
    }

    public static void logWarning(String msg, Throwable error) {
    }

    public static void logWarning(String msg) {
    }

    public static void logDebug(String msg) {
    }

    public static void logDebug(String msg, Throwable error) {
    }

    public static void logError(String msg) {
        logError(msg, (Throwable)null);
    }

    /**
     * Builds ">" plus the time in "HH:mm:ss:ms" form, then "[ERROR]" and msg, then " : " and the
     * error's message, or its class name when the message is null. For example, a RuntimeException
     * without a message gives ">time[ERROR]msg : java.lang.RuntimeException".
     */
    public static void logError(String msg, Throwable error) {
        String line = "[ERROR]" + msg;
        StringBuffer buffer = new StringBuffer(">");
        buffer.append(StringUtil.formatTime("HH:mm:ss:ms", System.currentTimeMillis()));
        if (line != null) {
            buffer.append(line);
            if (error != null) {
                buffer.append(" : ");
            }
        }

        if (error != null) {
            if (error.getMessage() != null) {
                buffer.append(error.getMessage());
            } else {
                buffer.append(error.getClass().getName());
            }
        }

        String entry = buffer.toString();
        // The same line is stored in logBuffer and printed to System.err, followed by the stack
        // trace when an error is given.
        logBuffer.enqueue(entry);
        System.err.println(entry);
        if (error != null) {
            error.printStackTrace();
        }

    }

    public final void registerHandler(String name, ActionHandler handler) {
    }

    public final void runCommand(String command) {
    }

    public final void setActionHandler(ActionHandler handler) {
    }

    public static void reset() {
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void commandAction(Command command, Item item) {
    }
}
