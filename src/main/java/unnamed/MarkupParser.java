package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Minimal SAX-style parser for the HTML-like text markup of TextBlock. Start tags (with quoted
 * attributes), end tags and self-closing tags go to the handler; each run of character data is
 * passed whole, with the entities lt, gt, amp, quot, apos and nbsp decoded. Comments,
 * declarations and processing instructions are skipped; tags are not checked for nesting, and
 * the HTML empty tags br, hr and img close themselves.
 */
public final class MarkupParser {
    private MarkupParser() {
    }

    public static void parse(InputStream in, String encoding, ElementHandler handler) throws IOException {
        Reader r = new InputStreamReader(in, encoding);
        StringBuffer text = new StringBuffer();
        int c = r.read();
        while (c != -1) {
            if (c != '<') {
                text.append((char) c);
                c = r.read();
                continue;
            }
            // Pending text is passed before the tag, so the handler sees text and tags in document
            // order.
            if (text.length() > 0) {
                handler.onRequest(decode(text.toString()));
                text.setLength(0);
            }
            StringBuffer tag = new StringBuffer();
            char quote = 0;
            // A '>' inside a quoted attribute value does not end the tag. At end of input, the
            // partial tag is still parsed.
            while ((c = r.read()) != -1 && (quote != 0 || c != '>')) {
                if (quote == 0 && (c == '"' || c == '\''))
                    quote = (char) c;
                else if (c == quote)
                    quote = 0;
                tag.append((char) c);
            }
            // Reads past the '>'. At end of input this read returns -1 again, which ends the loop.
            c = r.read();
            parseTag(tag.toString(), handler);
        }
        if (text.length() > 0)
            handler.onRequest(decode(text.toString()));
    }

    private static void parseTag(String tag, ElementHandler handler) {
        // Comments, declarations and processing instructions end at their first unquoted '>'.
        if (tag.length() == 0 || tag.charAt(0) == '!' || tag.charAt(0) == '?')
            return;
        if (tag.charAt(0) == '/') {
            // The end tag of a void element is dropped because its start tag already sent
            // onRemove.
            if (!isVoid(tag.substring(1).trim()))
                handler.onRemove(tag.substring(1).trim());
            return;
        }
        boolean empty = tag.endsWith("/");
        if (empty)
            tag = tag.substring(0, tag.length() - 1);
        int i = 0, n = tag.length();
        // The tag name runs up to the first space or control character.
        while (i < n && tag.charAt(i) > ' ')
            i++;
        String name = tag.substring(0, i);
        Hashtable attrs = new Hashtable();
        while (i < n) {
            while (i < n && tag.charAt(i) <= ' ')
                i++;
            int start = i;
            while (i < n && tag.charAt(i) != '=' && tag.charAt(i) > ' ')
                i++;
            // Stops at a character that cannot start an attribute name, such as a stray '='; the
            // rest of the tag is ignored.
            if (start == i)
                break;
            String key = tag.substring(start, i);
            // An attribute without '=' gets the empty string.
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                char q = i < n ? tag.charAt(i) : ' ';
                if (q == '"' || q == '\'') {
                    int end = tag.indexOf(q, i + 1);
                    // An unclosed quote takes the value to the end of the tag.
                    if (end < 0)
                        end = n;
                    value = tag.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < n && tag.charAt(i) > ' ')
                        i++;
                    value = tag.substring(start, i);
                }
            }
            // A repeated attribute name keeps only its last value.
            attrs.put(key, decode(value));
        }
        handler.onDefine(name, attrs);
        // Self-closing and void tags get onRemove right after onDefine, so the handler always sees
        // them as a pair.
        if (empty || isVoid(name))
            handler.onRemove(name);
    }

    /**
     * br, hr and img never have content, so they end where they start, written as <br> or <br/>;
     * a separate end tag of theirs is ignored.
     */
    private static boolean isVoid(String name) {
        return "br".equals(name) || "hr".equals(name) || "img".equals(name);
    }

    /**
     * Replaces the named entities and numeric references (&#NN; and &#xHH;); unknown ones stay.
     */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0)
            return s;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (amp >= 0) {
            int semi = s.indexOf(';', amp);
            // Once no ';' follows an '&', the rest is copied unchanged.
            if (semi < 0)
                break;
            sb.append(s.substring(i, amp));
            String e = s.substring(amp + 1, semi);
            if ("lt".equals(e))
                sb.append('<');
            else if ("gt".equals(e))
                sb.append('>');
            else if ("amp".equals(e))
                sb.append('&');
            else if ("quot".equals(e))
                sb.append('"');
            else if ("apos".equals(e))
                sb.append('\'');
            else if ("nbsp".equals(e))
                sb.append(' ');
            else if (e.startsWith("#x"))
                sb.append((char) Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#"))
                sb.append((char) Integer.parseInt(e.substring(1)));
            else
                sb.append('&').append(e).append(';');
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}
