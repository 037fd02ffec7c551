package com.soltevo.oracle.asm;

/**
 * Represents an ASM file's redundancy.
 */
public enum ASMFileRedundancy {
    /**
     * Constant names must match the redundancy text read from the database exactly, since the row
     * mapper uses valueOf.
     */
    UNPROT, MIRROR, PARITY, HIGH
}
