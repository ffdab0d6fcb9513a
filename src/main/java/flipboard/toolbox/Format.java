package flipboard.toolbox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String.format with the app's conventions, and joining helpers.
 * <p>
 * format never throws for a bad pattern: a specifier that does not fit its argument, or that has
 * no argument left, is kept as it is written, so text such as "a%2Fb" passes through. %E prints a
 * throwable as its class and message, %-E (or %-e) adds its stack trace.
 */
public class Format {
    private static final Pattern SPECIFIER = Pattern.compile("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([a-zA-Z%])");

    /** Picks the text that stands for one item when items are joined. */
    public interface Selector<T> {
        String select(T item);
    }

    public static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder(format.length() + 16);
        Matcher m = SPECIFIER.matcher(format);
        int next = 0;
        int end = 0;
        while (m.find()) {
            sb.append(format, end, m.start());
            end = m.end();
            String spec = m.group();
            char conversion = m.group(5).charAt(0);
            if (conversion == '%') {
                sb.append('%');
                continue;
            } else if (conversion == 'n') {
                sb.append('\n');
                continue;
            }
            boolean explicit = m.group(1) != null;
            int index = explicit ? Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)) - 1 : next;
            if (args == null || index < 0 || index >= args.length) {
                sb.append(spec);
                continue;
            }
            if (!explicit) {
                next++;
            }
            if ((conversion == 'E' || conversion == 'e') && args[index] instanceof Throwable) {
                Throwable t = (Throwable) args[index];
                if (m.group(2).contains("-")) {
                    StringWriter trace = new StringWriter();
                    t.printStackTrace(new PrintWriter(trace));
                    sb.append(trace.toString().trim());
                } else {
                    sb.append(t);
                }
            } else {
                try {
                    sb.append(String.format(m.group(1) != null ? spec.replace(m.group(1), "") : spec, args[index]));
                } catch (IllegalFormatException e) {
                    // Not a specifier after all (e.g. "%2F"): kept as text, and the argument
                    // stays for the next one.
                    sb.append(spec);
                    if (!explicit) {
                        next--;
                    }
                }
            }
        }
        return sb.append(format, end, format.length()).toString();
    }

    /** Folds the items pairwise through a two-argument pattern, e.g. "%s · %s" gives "a · b · c". */
    public static String formatList(String format, List<?> items) {
        String result = String.valueOf(items.get(0));
        for (int i = 1; i < items.size(); i++) {
            result = format(format, result, items.get(i));
        }
        return result;
    }

    public static String join(String separator, Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }

    public static <T> String joinWith(String separator, Collection<T> items, Selector<? super T> selector) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(selector.select(item));
        }
        return sb.toString();
    }
}
