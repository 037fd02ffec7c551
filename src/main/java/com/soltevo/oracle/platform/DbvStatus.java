package com.soltevo.oracle.platform;

/**
 * The Database file verification status.
 */
public enum DbvStatus
{
    /**
     * Unknown is the starting value; a DbvResult keeps it when dbv printed no summary.
     */
    Verified, Corrupt, Unknown
};
