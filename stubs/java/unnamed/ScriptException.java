package unnamed;

/**
 * An error found while parsing or running a script of ScriptRunner2.
 */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
