/*
 * Provides named loggers that write to Android's log under the tag "flip", plus a static "flipapi"
 * channel and a helper that masks secrets. forName returns one shared instance per name from a
 * class-synchronized registry, and creates new loggers disabled; mainLog is created enabled and
 * kept outside that registry. Each level method checks enabled before anything is formatted; log
 * then builds a level-prefixed line, and writeChunks splits it into pieces of at most 2048
 * characters. Loading the class also installs a default uncaught-exception handler. That handler
 * logs the crash, caches a crash usage event and then passes the exception on to the handler
 * installed before it.
 */
package flipboard.util;

import android.support.v4.util.ArrayMap;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for logging, backed by android.util.Log.
 */
public final class Log {
    /**
     * Backs forName and getNames. ArrayMap is not thread-safe, and the only access to this map
     * goes through those two class-synchronized methods.
     */
    static final Map<String,Log> loggers = new ArrayMap<String,Log>();

    /**
     * Enabled from the start and never put into loggers, so forName("main") returns a separate,
     * disabled logger, and getNames does not list this one.
     */
    public static final Log mainLog;
    static {
        mainLog = new Log("main", true);

        // Captured once, when the class loads. The new handler ends by delegating to it, so the
        // previously installed crash handling still runs after its own work.
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.mainLog.error("%-E", ex);

                if (UsageEvent.sharedUsageManager == null) {
                    UsageEvent.sharedUsageManager = FlipboardUsageManager.getInstance();
                }
                FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
                FlipboardUsageManager usageManager = FlipboardUsageManager.getInstance();
                // The event carries the last section, item, URL and screen recorded in crashInfo,
                // plus the exception class and the crashing thread's name. It is added to the
                // usage cache instead of being submitted.
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, flipboardManager.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, flipboardManager.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, flipboardManager.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, flipboardManager.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.getClass().getName())
                    .set(UsageEvent.CommonEventData.target_id, thread.getName());
                usageManager.addToCache(Collections.singletonList(event));
                HappyUser.resetSinceLastCrash();

                // wait a second before handing over to the default handler
                try {
                    // An interrupt only cuts the wait short; the default handler is still called
                    // afterwards.
                    Thread.sleep(1000L);
                } catch (InterruptedException interruptedException) {
                    // Ignore.
                }

                defaultHandler.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * Declaration order sets the ordinal printed in each line: DEBUG 0, INFO 1, WARN 2, ERROR 3.
     */
    public static enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Read by the debug, info, warn and error methods; log itself does not check it, and neither
     * does logApi.
     */
    public boolean enabled;
    final String name;

    /**
     * Repeated names get the same instance. A new name gets a disabled logger, which stays in the
     * registry.
     */
    public synchronized static Log forName(String name) {
        Log logger = loggers.get(name);
        if (logger == null) {
            loggers.put(name, logger = new Log(name, false));
        }
        return logger;
    }

    /**
     * Returns a sorted copy, so callers can iterate over it while other threads register new
     * loggers.
     */
    public synchronized static Collection<String> getNames() {
        List<String> names = new ArrayList<String>(loggers.keySet());
        Collections.sort(names);
        return names;
    }

    private Log(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Returns whether this logger is enabled or disabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables logging.
     */
    public final Log setEnabled(boolean enabled) {
        // Only an actual change is announced. The notice goes straight to writeChunks at DEBUG, so
        // it is printed even when logging is being turned off.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            writeChunks(Level.DEBUG, Format.format("%s: logging %s", name,
                    enabled ? "on" : "off"));
        }
        return this;
    }

    /**
     * Formats the arguments first and then adds the prefix: mainLog writes "[WARN:2] text", while
     * any other logger writes, for example, "imageSave: [INFO:1] text". Synchronizing on the
     * instance keeps one logger's chunked lines from interleaving with that same logger's other
     * calls.
     */
    public final synchronized void log(Level level, String message, Object... args) {
        message = Format.format(message, args);
        if (name.equals("main")) {
            writeChunks(level, Format.format("[%s:%d] %s", level, level.ordinal(), message));
        } else {
            writeChunks(level, Format.format("%s: [%s:%d] %s", name, level, level.ordinal(), message));
        }
    }

    /**
     * Splits the message into pieces of at most 2048 characters and sends each as its own Android
     * log call under the tag flip. For example, a 5000-character message gives pieces of 2048,
     * 2048 and 904; an empty message writes nothing.
     */
    private static void writeChunks(Level level, String message) {
        for (int i = 0, N = message.length(); i < N; ) {
            int chunkSize = Math.min(N - i, 2048);
            String chunk = message.substring(i, i + chunkSize);
            switch (level) {
            case DEBUG:
                android.util.Log.d("flip", chunk);
                break;
            case INFO:
                android.util.Log.i("flip", chunk);
                break;
            case WARN:
                android.util.Log.w("flip", chunk);
                break;
            case ERROR:
                android.util.Log.e("flip", chunk);
                break;
            }
            i += chunkSize;
        }
    }

    /**
     * The enabled check comes before log, so a disabled logger skips formatting entirely; every
     * level overload below follows the same pattern.
     */
    public final void debug(String message) {
        if (enabled) {
            log(Level.DEBUG, message);
        }
    }

    public final void debug(String message, Object object) {
        if (enabled) {
            log(Level.DEBUG, message, object);
        }
    }

    public final void debug(String message, Object object1, Object object2) {
        if (enabled) {
            log(Level.DEBUG, message, object1, object2);
        }
    }

    public final void debug(String message, Object object1, Object object2, Object object3) {
        if (enabled) {
            log(Level.DEBUG, message, object1, object2, object3);
        }
    }

    public final void debug(String message, Object... arguments) {
        if (enabled) {
            log(Level.DEBUG, message, arguments);
        }
    }

    public final void info(String message) {
        if (enabled) {
            log(Level.INFO, message);
        }
    }

    public final void info(String message, Object object) {
        if (enabled) {
            log(Level.INFO, message, object);
        }
    }

    public final void info(String message, Object object1, Object object2) {
        if (enabled) {
            log(Level.INFO, message, object1, object2);
        }
    }

    public final void info(String message, Object object1, Object object2, Object object3) {
        if (enabled) {
            log(Level.INFO, message, object1, object2, object3);
        }
    }

    public final void info(String message, Object... arguments) {
        if (enabled) {
            log(Level.INFO, message, arguments);
        }
    }

    public final void warn(String message) {
        if (enabled) {
            log(Level.WARN, message);
        }
    }

    public final void warn(String message, Object object) {
        if (enabled) {
            log(Level.WARN, message, object);
        }
    }

    public final void warn(String message, Object object1, Object object2) {
        if (enabled) {
            log(Level.WARN, message, object1, object2);
        }
    }

    public final void warn(String message, Object object1, Object object2, Object object3) {
        if (enabled) {
            log(Level.WARN, message, object1, object2, object3);
        }
    }

    public final void error(String message) {
        if (enabled) {
            log(Level.ERROR, message);
        }
    }

    public final void error(String message, Object object) {
        if (enabled) {
            log(Level.ERROR, message, object);
        }
    }

    public final void error(String message, Object object1, Object object2) {
        if (enabled) {
            log(Level.ERROR, message, object1, object2);
        }
    }

    /**
     * Goes through warn, so nothing is written when this logger is disabled.
     */
    public final void logException(Throwable e) {
        warn("%-e", e);
    }

    /**
     * Logs to the "flipapi" tag, regardless of any logger's enabled state.
     */
    public static void logApi(Level level, String message, Object... args) {
        // Uses the same line format and chunking as mainLog, but with the tag flipapi and no
        // logger name.
        message = Format.format(message, args);
        message = Format.format("[%s:%d] %s", level, level.ordinal(), message);
        for (int i = 0, N = message.length(); i < N; ) {
            int chunkSize = Math.min(N - i, 2048);
            String chunk = message.substring(i, i + chunkSize);
            switch (level) {
            case DEBUG:
                android.util.Log.d("flipapi", chunk);
                break;
            case INFO:
                android.util.Log.i("flipapi", chunk);
                break;
            case WARN:
                android.util.Log.w("flipapi", chunk);
                break;
            case ERROR:
                android.util.Log.e("flipapi", chunk);
                break;
            }
            i += chunkSize;
        }
    }

    /** Returns the last {@code limit} characters of the secret (could be key, secret, or whatever)
     *  prefixed with asterisks, or "n/a" if null */
    public static String maskSecret(final int limit, final String secret) {
        // Secrets longer than limit become four asterisks plus their last limit characters;
        // shorter or equal ones become one asterisk plus the whole value. With limit 4, abcdef12
        // gives ****ef12 and abc gives *abc.
        String ending;
        if (secret == null) {
            ending = "n/a";
        } else {
            ending = secret.length() > limit ?
                    secret.substring(secret.length() - limit, secret.length()) : secret;
            ending = secret.length() <= limit ? "*" + ending : "****" + ending;
        }

        return ending;
    }
}
