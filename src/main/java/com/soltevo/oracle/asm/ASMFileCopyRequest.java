package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

/**
 * Describes a file copy request.
 */
public class ASMFileCopyRequest {
    private ASMFile source;
    private ASMFile destination;
    private OracleFileType oracleFileType;

    /**
     * Constructs a {@code ASMFileCopyRequest} instance.
     * 
     * @param source The source file.
     * @param destination The copy destination.
     * @param oracleFileType The Oracle file type for the copy.
     * 
     */
    public ASMFileCopyRequest(ASMFile source, ASMFile destination, OracleFileType oracleFileType) {
        // No argument is checked here; each value, null included, is kept as given and returned
        // unchanged by its getter.
        this.source = source;
        this.destination = destination;
        this.oracleFileType = oracleFileType;
    }

    /**
     * Returns the file to be copied.
     * 
     * @return The file to be copied.
     */
    public ASMFile getSource() {
        return source;
    }

    /**
     * Returns the destination of the copy.
     * 
     * @return The destination of the copy.
     */
    public ASMFile getDestination() {
        return destination;
    }

    /**
     * Returns the Oracle file type of the copy.
     * 
     * @return The file type of the copy.
     */
    public OracleFileType getOracleFileType() {
        return oracleFileType;
    }
}
