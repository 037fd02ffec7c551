/*
 * Checks that MsgKey constants map exactly and case-sensitively to dotted property names, and that
 * MessageBundle fills a message's placeholders in the order its arguments are given.
 */
package com.soltevo.oracle.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.soltevo.common.logging.MessageBundle;

class MsgKeyTest {

    @Test
    void parseKeyIsTheExactReverseOfThePropertyName() {
        assertEquals(MsgKey.JDBC_SQL_EXCEPTION_WITH_S_Q_L, MsgKey.parseKey("jdbc.sqlException.withSQL"));
        // The upper-case spelling is rejected, so parseKey does not ignore case.
        assertThrows(IllegalArgumentException.class, () -> MsgKey.parseKey("JDBC.SQLEXCEPTION.WITHSQL"));
    }

    @Test
    void messageIsLocalizedWithItsArgumentsInOrder() {
        String message = MessageBundle.localizeMessage(MsgKey.JDBC_SQL_EXCEPTION_WITH_S_Q_L, "select 1", "ORCL", "ORA-00942");
        assertEquals("SQL error running select 1 on database ORCL: ORA-00942", message);
    }
}
