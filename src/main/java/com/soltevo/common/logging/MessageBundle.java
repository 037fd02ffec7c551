package com.soltevo.common.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localizes {@link MessageKey}s: reads the pattern from the bundle that {@link Bundle} names on the
 * key's type and formats it with the arguments. A missing bundle or key gives the key and its
 * arguments rather than an exception, because most messages are built for exceptions.
 */
public final class MessageBundle {

    private MessageBundle() {
    }

    public static String localizeMessage(MessageKey key, Object... args) {
        Object[] arguments = args == null ? new Object[0] : args;
        try {
            String pattern = ResourceBundle.getBundle(bundleName(key)).getString(key.getPropertyName());
            return new MessageFormat(pattern).format(arguments);
        } catch (MissingResourceException | IllegalArgumentException e) {
            return key.getPropertyName() + " " + Arrays.toString(arguments);
        }
    }

    private static String bundleName(MessageKey key) {
        Class<?> type = key instanceof Enum<?> ? ((Enum<?>) key).getDeclaringClass() : key.getClass();
        Bundle bundle = type.getAnnotation(Bundle.class);
        if (bundle == null) {
            throw new MissingResourceException("No @Bundle on " + type.getName(), type.getName(), key.getPropertyName());
        }
        return bundle.value();
    }
}
