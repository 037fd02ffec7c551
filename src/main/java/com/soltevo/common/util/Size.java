/*
 * Holds an immutable storage amount as a whole count with a unit from K to T; no conversion
 * between units happens here.
 */
package com.soltevo.common.util;

/**
 * An amount of storage in whole units.
 */
public class Size {

    public enum Unit {
        K, M, G, T
    }

    private final long value;

    private final Unit unit;

    public Size(long value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public long getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }
}
