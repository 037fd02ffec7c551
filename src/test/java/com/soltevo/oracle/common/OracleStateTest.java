/*
 * Tests OracleState.isCompatibleWith, which compares a state with a target under an EXACT,
 * AT_OR_ABOVE or AT_OR_BELOW rule over the order from UNKNOWN up to OPEN.
 */
package com.soltevo.oracle.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.soltevo.oracle.database.DatabaseStateTarget;

class OracleStateTest {

    @Test
    void statesAreOrderedFromUnknownToOpen() {
        assertTrue(OracleState.MOUNTED.isCompatibleWith(OracleState.STARTED, DatabaseStateTarget.AT_OR_ABOVE));
        assertFalse(OracleState.MOUNTED.isCompatibleWith(OracleState.STARTED, DatabaseStateTarget.AT_OR_BELOW));
        assertFalse(OracleState.MOUNTED.isCompatibleWith(OracleState.OPEN, DatabaseStateTarget.EXACT));
        // UNKNOWN ranks at or below SHUTDOWN, so it is compatible with SHUTDOWN under AT_OR_BELOW.
        assertTrue(OracleState.UNKNOWN.isCompatibleWith(OracleState.SHUTDOWN, DatabaseStateTarget.AT_OR_BELOW));
        assertTrue(OracleState.OPEN.isCompatibleWith(OracleState.OPEN, DatabaseStateTarget.EXACT));
    }
}
