/*
 * Wraps android.util.Log with a fixed tag and a per-instance message prefix. Each level method
 * checks isLoggable before building the message, so filtered calls never format anything. When no
 * prefix is given, the constructor walks the current stack to name the calling class.
 */
package jp.co.dorvavio.dtalkercameratalk.tensorflow;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Logger {
    private static final String DEFAULT_TAG = "tensorflow";
    private static final int DEFAULT_MIN_LOG_LEVEL= android.util.Log.DEBUG;
    /**
     * Class names skipped while looking for the caller: the VM and Thread frames of getStackTrace
     * itself and Logger's own constructor frames; filled in by the static block at the end.
     */
    private static final Set<String> IGNORED_CLASS_NAMES;
    private final String tag;
    private final String messagePrefix;
    private int minLogLevel;

    public Logger(String tag, String messagePrefix) {
        this.minLogLevel = DEFAULT_MIN_LOG_LEVEL;
        this.tag = tag;
        // A null prefix falls back to the caller's simple class name; a non-empty prefix gets ": "
        // appended, so new Logger("Camera") logs "Camera: ..." under tag "tensorflow", while an
        // empty prefix adds nothing.
        String prefix = messagePrefix == null?getCallerSimpleName():messagePrefix;
        prefix = (prefix.length() <= 0)?prefix:prefix + ": ";
        this.messagePrefix = prefix;
    }

    public Logger(Class<?> clazz) {
        // The simple name goes straight through as the prefix, so no stack walk happens.
        this(clazz.getSimpleName());
    }

    public Logger(String messagePrefix) {
        this(DEFAULT_TAG, messagePrefix);
    }

    public Logger() {
        this(DEFAULT_TAG, null);
    }

    public Logger(int minLogLevel) {
        this(DEFAULT_TAG, null);
        // Set after the chained constructor, which has already stored the DEBUG default.
        this.minLogLevel = minLogLevel;
    }

    public void setMinLogLevel(int minLogLevel) {
        this.minLogLevel = minLogLevel;
    }

    public boolean isLoggable(int logLevel) {
        // Either test suffices: with the DEBUG default, VERBOSE output appears only if the
        // platform reports the tag loggable at VERBOSE.
        return logLevel >= this.minLogLevel || android.util.Log.isLoggable(this.tag, logLevel);
    }

    private static String getCallerSimpleName() {
        StackTraceElement[] tse = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : tse) {
            String className = element.getClassName();
            if (!IGNORED_CLASS_NAMES.contains(className)) {
                // Keeps the part after the last dot, so a nested class keeps its '$' form, e.g.
                // a.b.Outer$Inner gives Outer$Inner.
                String[] parts = className.split("\\.");
                return parts[parts.length - 1];
            }
        }

        // Reached only if every frame belongs to an ignored class.
        return Logger.class.getSimpleName();
    }

    private String toMessage(String format, Object... args) {
        // Without args the format is used as is, so a literal '%' in a plain message is never
        // parsed; with args, String.format rules apply and a bad pattern throws.
        return this.messagePrefix + (args.length > 0?String.format(format, args):format);
    }

    public void v(String format, Object... args) {
        if(this.isLoggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(this.tag, this.toMessage(format, args));
        }

    }

    public void v(Throwable t, String format, Object... args) {
        if(this.isLoggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(this.tag, this.toMessage(format, args), t);
        }

    }

    public void d(String format, Object... args) {
        if(this.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(this.tag, this.toMessage(format, args));
        }

    }

    public void d(Throwable t, String format, Object... args) {
        if(this.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(this.tag, this.toMessage(format, args), t);
        }

    }

    public void i(String format, Object... args) {
        if(this.isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(this.tag, this.toMessage(format, args));
        }

    }

    public void i(Throwable t, String format, Object... args) {
        if(this.isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(this.tag, this.toMessage(format, args), t);
        }

    }

    public void w(String format, Object... args) {
        if(this.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(this.tag, this.toMessage(format, args));
        }

    }

    public void w(Throwable t, String format, Object... args) {
        if(this.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(this.tag, this.toMessage(format, args), t);
        }

    }

    public void e(String format, Object... args) {
        if(this.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(this.tag, this.toMessage(format, args));
        }

    }

    public void e(Throwable t, String format, Object... args) {
        if(this.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(this.tag, this.toMessage(format, args), t);
        }

    }

    static {
        IGNORED_CLASS_NAMES = new HashSet(3);
        IGNORED_CLASS_NAMES.add("dalvik.system.VMStack");
        IGNORED_CLASS_NAMES.add("java.lang.Thread");
        IGNORED_CLASS_NAMES.add(Logger.class.getCanonicalName());
    }
}
