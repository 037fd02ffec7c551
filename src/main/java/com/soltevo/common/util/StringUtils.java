package com.soltevo.common.util;

/**
 * Helpers for strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, the empty string or white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * True for null or the empty string.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the string has no lower-case character, so digits and punctuation pass.
     */
    public static boolean isUpperCase(String s) {
        return s.chars().noneMatch(Character::isLowerCase);
    }
}
