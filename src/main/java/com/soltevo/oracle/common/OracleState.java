package com.soltevo.oracle.common;

import com.soltevo.oracle.database.DatabaseStateTarget;

/**
 * Enumerates possible Oracle database instance states.
 *
 */
public enum OracleState {

    /**
     * Declaration order is significant. isCompatibleWith compares ordinals, so UNKNOWN < SHUTDOWN
     * < STARTED < MOUNTED < OPEN. Reordering or inserting constants changes every compatibility
     * result.
     */
    UNKNOWN, SHUTDOWN, STARTED, MOUNTED, OPEN;

    /**
     * Returns true if the Oracle instance has been mounted; false otherwise.
     *
     * @return true if the Oracle instance has been mounted; false otherwise
     */
    public boolean isMounted() {
        return this == MOUNTED;
    }

    /**
     * Returns true if the Oracle instance has been opened; false otherwise.
     *
     * @return true if the Oracle instance has been opened; false otherwise
     */
    public boolean isOpen() {
        return this == OPEN;
    }

    /**
     * Returns true if the Oracle instance has been started nomount; false otherwise.
     *
     * @return true if the Oracle instance has been started nomount; false otherwise
     */
    public boolean isStarted() {
        return this == STARTED;
    }

    /**
     * Returns true if the Oracle instance has been shutdown; false otherwise.
     *
     * @return true if the Oracle instance has been shutdown; false otherwise
     */
    public boolean isShutdown() {
        return this == SHUTDOWN;
    }

    /**
     * Returns true if the state of the Oracle instance is unknown; false otherwise.
     *
     * @return true if the state of the Oracle instance is unknown; false otherwise
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    /**
     * Returns true if the Oracle instance has been mounted or opened; false otherwise.
     *
     * @return true if the Oracle instance has been mounted or opened; false otherwise
     */
    public boolean isMountedOrOpen() {
        // STARTED (nomount) is not included.
        return isMounted() || isOpen();
    }

    /**
     * Compares this instance with the specified <code>oracleState</code>. <code>DatabaseStateTarget</code> determines
     * whether the test should be an exact comparision, a comparision at or above <code>oracleState</code>, or a
     * comparision at or below <code>oracleState</code>.
     *
     * @param oracleState to compare with
     * @param target determines the type of comparision to perform
     * @return true, if the states are compatible
     */
    public boolean isCompatibleWith(OracleState oracleState, DatabaseStateTarget target) {
        // OracleState is an ordinal enumeration -- the order of constants determines the order of enum values
        final int comparison = this.compareTo(oracleState);

        // A null target makes the switch throw NullPointerException. For example, MOUNTED against
        // STARTED gives a comparison of 1, so AT_OR_ABOVE is true and AT_OR_BELOW is false.
        // UNKNOWN ranks below SHUTDOWN, so AT_OR_BELOW SHUTDOWN accepts it.
        switch (target) {
            case EXACT:
                return comparison == 0;
            case AT_OR_ABOVE:
                return comparison >= 0;
            case AT_OR_BELOW:
                return comparison <= 0;
            // This is unreachable with the three current targets; any target added later counts as
            // incompatible.
            default:
                return false;
        }
    }
}
