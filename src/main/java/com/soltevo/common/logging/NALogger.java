/*
 * Keyed methods turn a MessageKey and its arguments into text through MessageBundle, pass it with
 * the throwable (null when none is given) to the chosen commons-logging level and return it. The
 * internal methods log developer text at debug or trace. They format it only when that level is
 * enabled, and they fall back to the raw format plus its arguments when formatting fails.
 */
package com.soltevo.common.logging;

import java.util.IllegalFormatException;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs localized messages by {@link MessageKey}, and developer diagnostics in printf style, through
 * commons-logging. The keyed methods return the text they logged.
 */
public class NALogger {

    private final Log log;

    protected NALogger(Class<?> type) {
        this.log = LogFactory.getLog(type);
    }

    /**
     * Returns the logger of the class that calls this method.
     */
    public static NALogger getLogger() {
        // RETAIN_CLASS_REFERENCE is needed, or getCallerClass throws
        // UnsupportedOperationException; the result is the class whose code called getLogger.
        return new NALogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    public static NALogger getLogger(Class<?> type) {
        return new NALogger(type);
    }

    public String debug(MessageKey key, Object... args) {
        return debug(key, null, args);
    }

    /**
     * A Throwable passed right after the key picks this overload rather than becoming a format
     * argument.
     */
    public String debug(MessageKey key, Throwable t, Object... args) {
        return log(log::debug, key, t, args);
    }

    public String info(MessageKey key, Object... args) {
        return info(key, null, args);
    }

    public String info(MessageKey key, Throwable t, Object... args) {
        return log(log::info, key, t, args);
    }

    public String warn(MessageKey key, Object... args) {
        return warn(key, null, args);
    }

    public String warn(MessageKey key, Throwable t, Object... args) {
        return log(log::warn, key, t, args);
    }

    public String error(MessageKey key, Object... args) {
        return error(key, null, args);
    }

    public String error(MessageKey key, Throwable t, Object... args) {
        return log(log::error, key, t, args);
    }

    /**
     * The message is localized even when the level is disabled, because callers use the returned
     * text, for example as an exception message.
     */
    private static String log(BiConsumer<Object, Throwable> level, MessageKey key, Throwable t, Object... args) {
        String message = MessageBundle.localizeMessage(key, args);
        level.accept(message, t);
        return message;
    }

    /**
     * A developer diagnostic in {@link String#format} syntax, at debug level.
     */
    public void internal(String format, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format(format, args));
        }
    }

    public void internal(String message, Throwable t) {
        log.debug(message, t);
    }

    /**
     * A developer diagnostic below debug level.
     */
    public void internalTrace(String format, Object... args) {
        if (log.isTraceEnabled()) {
            log.trace(format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is not parsed, so internal("100%") logs "100%" rather than
        // failing.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A mismatch such as format "%d" with argument "x" logs "%d [x]".
            return format + " " + java.util.Arrays.toString(args);
        }
    }
}
