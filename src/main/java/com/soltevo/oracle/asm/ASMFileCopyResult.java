package com.soltevo.oracle.asm;

import java.util.Map;

/**
 * Describes the result of a file copy operation, mapping each copied
 * source file to its copy destination.
 */
public class ASMFileCopyResult {
    private Map<ASMFile, ASMFile> sourceToCopyDestinationMap;

    /**
     * The map is kept as passed, not copied, so later changes to it show through
     * getCopyDestination.
     */
    ASMFileCopyResult(Map<ASMFile, ASMFile> sourceToCopyDestinationMap) {
        this.sourceToCopyDestinationMap = sourceToCopyDestinationMap;
    }

    /**
     * Returns the copy destination for the given copy source. Returns {@code null} if
     * the source was not copied.
     * 
     * @param source The file to find the copy destination of.
     * @return The copy destination of {@code source}.
     */
    public ASMFile getCopyDestination(ASMFile source) {
        // Relies on ASMFile's equals and hashCode; a source that is not a key gives null.
        return sourceToCopyDestinationMap.get(source);
    }
}
