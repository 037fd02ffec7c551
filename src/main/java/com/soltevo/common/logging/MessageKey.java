package com.soltevo.common.logging;

/**
 * A key of a localized message: the property name under which the message stands in the bundle
 * that {@link Bundle} names on the key's type.
 */
public interface MessageKey {

    /**
     * Returns the property name of the message.
     */
    String getPropertyName();
}
