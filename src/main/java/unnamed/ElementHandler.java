package unnamed;

import java.util.Hashtable;

/**
 * Callbacks of MarkupParser: a start tag with its attributes, character data, and an end tag.
 */
public interface ElementHandler {
    /**
     * Called for a start tag with its attributes.
     */
    void onDefine(String tag, Hashtable attrs);

    /**
     * Character data between tags.
     */
    void onRequest(String text);

    /**
     * Called for an end tag.
     */
    void onRemove(String tag);
}
