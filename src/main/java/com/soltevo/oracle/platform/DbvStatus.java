package com.soltevo.oracle.platform;

/**
 * The Database file verification status.
 */
public enum DbvStatus
{
    /**
     * Unknown is only the starting value; a DbvResult that finishes construction is always
     * Verified or Corrupt.
     */
    Verified, Corrupt, Unknown
};
