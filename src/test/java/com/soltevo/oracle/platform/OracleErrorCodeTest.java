/*
 * Checks the OracleErrorCode lookups. Numbers and ORA- strings map to constants, an unknown code
 * is registered on first sight and the same instance is returned afterwards. Scanning text picks
 * up only ORA- codes, and an OracleException built from an SQLException collects that exception's
 * codes.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soltevo.oracle.common.OracleException;

class OracleErrorCodeTest {

    @Test
    void codesAreLookedUpAndUnknownOnesRegistered() {
        assertSame(OracleErrorCode.TABLE_OR_VIEW_DOES_NOT_EXIST, OracleErrorCode.fromInt(942));
        assertSame(OracleErrorCode.NO_ERROR, OracleErrorCode.fromInt(0));
        OracleErrorCode unknown = OracleErrorCode.fromString("ORA-99123");
        // assertSame shows the unknown code is kept: the second string lookup and fromInt(99123)
        // return the same object.
        assertSame(unknown, OracleErrorCode.fromString("ORA-99123"));
        assertSame(unknown, OracleErrorCode.fromInt(99123));
    }

    @Test
    void onlyOraCodesAreFoundInText() {
        List<OracleErrorCode> codes = OracleErrorCode.getOracleErrorCodes(
                "RMAN-06015: error\nORA-01034: ORACLE not available\nTNS-12541: no listener ORA-27101: shared memory");
        // RMAN- and TNS- codes are skipped. The two ORA codes come back in text order, including
        // the one that sits mid-line after a TNS message.
        assertEquals(Arrays.asList(OracleErrorCode.ORACLE_NOT_AVAILABLE, OracleErrorCode.SHARED_MEM_REALM_DOES_NOT_EXIST), codes);
    }

    @Test
    void anOracleExceptionFromAnSQLExceptionCarriesItsCodes() {
        OracleException e = new OracleException("failed", new SQLException("ORA-01017: invalid username/password", "72000", 1017));
        // One SQLException carrying ORA-01017 in its message and vendor code 1017 yields
        // LOGIN_DENIED twice, so the list keeps duplicates.
        assertEquals(Arrays.asList(OracleErrorCode.LOGIN_DENIED, OracleErrorCode.LOGIN_DENIED), e.getErrorCodes());
    }
}
