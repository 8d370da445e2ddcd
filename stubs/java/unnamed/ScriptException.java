package unnamed;

/**
 * An error found while parsing or running a script of ScriptRunner2. Stand-in for the exception of
 * the embedded script engine the client was built with.
 */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
