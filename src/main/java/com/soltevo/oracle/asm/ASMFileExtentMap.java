package com.soltevo.oracle.asm;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents an ASMFile's extent map. An extent map is a list of
 * {@link ASMExtent} instances.
 */
public class ASMFileExtentMap {
    private List<ASMExtent> asmExtents;

    /**
     * Constructs a {@code ASMFileExtentMap} instance.
     * 
     * @param asmExtents The list of extents in this map.
     */
    public ASMFileExtentMap(List<ASMExtent> asmExtents) {
        this.asmExtents = asmExtents;
    }

    /**
     * Returns the list of {@link ASMExtent} instances.
     * 
     * @return The list of {@link ASMExtent} instances.
     */
    public List<ASMExtent> getASMExtents() {
        return asmExtents;
    }

    @Override
    public int hashCode() {
        // Needs a non-null extent list, since hashCode is called on it directly.
        return new HashCodeBuilder().append(asmExtents.hashCode()).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null before the cast.
        if (obj instanceof ASMFileExtentMap) {
            if (this == obj) {
                return true;
            }
            ASMFileExtentMap other = (ASMFileExtentMap) obj;
            // List equality is order-sensitive, so maps holding the same extents in a different
            // order are not equal.
            return new EqualsBuilder().append(asmExtents, other.asmExtents).isEquals();
        }
        return false;
    }
}
