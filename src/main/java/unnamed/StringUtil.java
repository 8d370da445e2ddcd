package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * String helpers missing from CLDC.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits at every separator and keeps empty pieces, so n separators always give n + 1 pieces:
     * "a||b" gives "a", "", "b" and "[x" split at '[' gives "" and "x".
     */
    public static String[] split(String text, char separator) {
        return split(text, String.valueOf(separator));
    }

    public static String[] split(String text, String separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        // Searching goes on after the separator, so "a||b" gives "a", "" and "b".
        while ((end = text.indexOf(separator, start)) != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        // The piece after the last separator is always added: "" gives one empty piece and "a,"
        // gives "a" and "".
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Joins the items with ",", e.g. "a,b"; a null array gives "null".
     */
    public static String arrayToString(String[] items) {
        if (items == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * Fills the pattern with the local time of millis: "HH" hours, "mm" minutes, "ss" seconds (two
     * digits each) and "ms" milliseconds (three digits); other characters are copied, so
     * "HH:mm:ss:ms" gives e.g. "09:05:03:042".
     */
    public static String formatTime(String pattern, long millis) {
        // Uses the device's default time zone; HOUR_OF_DAY runs from 0 to 23.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            // At each position the codes are tried in this order, so "mm" wins over "ms": "mms"
            // gives the minutes and then a literal s.
            if (pattern.startsWith("HH", i)) {
                pad(sb, calendar.get(Calendar.HOUR_OF_DAY), 2);
                i += 2;
            } else if (pattern.startsWith("mm", i)) {
                pad(sb, calendar.get(Calendar.MINUTE), 2);
                i += 2;
            } else if (pattern.startsWith("ss", i)) {
                pad(sb, calendar.get(Calendar.SECOND), 2);
                i += 2;
            } else if (pattern.startsWith("ms", i)) {
                pad(sb, calendar.get(Calendar.MILLISECOND), 3);
                i += 2;
            } else {
                sb.append(pattern.charAt(i));
                ++i;
            }
        }
        return sb.toString();
    }

    private static void pad(StringBuffer sb, int value, int digits) {
        String text = String.valueOf(value);
        // Pads but never cuts, so 1234 with 2 digits stays "1234".
        for (int i = text.length(); i < digits; ++i) {
            sb.append('0');
        }
        sb.append(text);
    }
}
