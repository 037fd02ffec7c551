/*
 * Parses a dotted version into integer components and orders versions one component at a time,
 * with any absent trailing component taken as 0. equals and hashCode follow that ordering, so
 * trailing zeros never change equality or hash.
 */
package com.soltevo.common.util;

import java.util.Arrays;

/**
 * A dotted numeric version such as 11.2.0.4.0. A missing component counts as 0, so 11.2 equals
 * 11.2.0.0.
 */
public class Version implements Comparable<Version> {

    private final int[] components;

    /**
     * Each dot-separated part must be a decimal integer, or parseInt throws NumberFormatException;
     * an empty string, a leading dot or a doubled dot yields an empty part and so throws.
     */
    public Version(String version) {
        String[] parts = version.trim().split("\\.");
        components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            components[i] = Integer.parseInt(parts[i]);
        }
    }

    private int component(int i) {
        return i < components.length ? components[i] : 0;
    }

    /**
     * Compares the first n components only.
     */
    public int compareTo(Version other, int n) {
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(component(i), other.component(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Version other) {
        return compareTo(other, Math.max(components.length, other.components.length));
    }

    /**
     * True when this version is at most the other.
     */
    public boolean isLessThanOrEqualTo(Version other) {
        return compareTo(other) <= 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int length = components.length;
        while (length > 0 && components[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(components, length));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            sb.append(sb.length() > 0 ? "." : "").append(c);
        }
        return sb.toString();
    }
}
