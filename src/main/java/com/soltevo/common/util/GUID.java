package com.soltevo.common.util;

import java.io.Serializable;
import java.util.UUID;

/**
 * A globally unique identifier; its string form parses back to an equal GUID.
 */
public final class GUID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    /**
     * A new, random GUID.
     */
    public GUID() {
        this.uuid = UUID.randomUUID();
    }

    public GUID(String guid) {
        this.uuid = UUID.fromString(guid);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GUID && uuid.equals(((GUID) obj).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
