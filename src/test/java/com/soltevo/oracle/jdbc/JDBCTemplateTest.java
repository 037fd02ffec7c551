/*
 * Tests JDBCTemplate over a SoftConnection to the open ORCL, built directly by an
 * OracleConnectionFactory on StandIn.PLATFORM without a Spring context. Each test gets a new
 * connection, which is destroyed afterwards. The tests cover row mapping, single-value queries
 * (null on no row, an error on more than one), rowExists and execute, and how an SQLException
 * turns into an OracleException that carries its error codes and the SQL with bound values.
 */
package com.soltevo.oracle.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.platform.OracleErrorCode;

class JDBCTemplateTest {

    private SoftConnection connection;

    private JDBCTemplate template;

    @BeforeEach
    void connect() throws SQLException {
        StandIn.reset();
        StandIn.setStatus("ORCL", "OPEN");
        // The factory gets null for its last two arguments.
        connection = new OracleConnectionFactory(StandIn.PLATFORM, null, null)
                .createSoftConnection(new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true));
        template = new JDBCTemplate(connection);
    }

    @AfterEach
    void destroy() {
        connection.destroy();
    }

    @Test
    void queriesMapRowsAndStatementsExecute() throws SQLException {
        assertEquals(Arrays.asList("cluster_database", "db_name", "db_unique_name"), template.queryForMany(
                "select name from v$parameter order by name", JDBCTemplate.STRING_ROW_MAPPER));
        // lower(?) turns the bound DB_NAME into db_name, so the case of the argument does not
        // matter.
        assertEquals("ORCL", template.queryForString("select value from v$parameter where name = lower(?)", "DB_NAME"));
        // No row gives null rather than an exception.
        assertNull(template.queryForString("select value from v$parameter where name = ?", "nosuch"));
        assertEquals(Long.valueOf(1234567890L), template.queryForLong("select dbid from v$database"));
        assertTrue(template.rowExists("select 1 from v$parameter where name = ?", "db_name"));
        assertFalse(template.rowExists("select 1 from v$parameter where name = ?", "nosuch"));

        template.execute("ALTER SYSTEM ARCHIVE LOG CURRENT");
        // StandIn records executed statements, so this checks the exact text that was sent.
        assertEquals(Arrays.asList("ALTER SYSTEM ARCHIVE LOG CURRENT"), StandIn.statements("ORCL"));
    }

    @Test
    void moreThanOneRowIsAnErrorForASingleRowQuery() {
        // The pattern db% matches both db_name and db_unique_name, and a single-value query fails
        // on the second row.
        OracleException e = assertThrows(OracleException.class,
                () -> template.queryForString("select name from v$parameter where name like ?", "db%"));
        // The message shows the SQL with '?' replaced by the quoted bound value.
        assertTrue(e.getMessage().contains("like 'db%'"), e.getMessage());
    }

    @Test
    void anSQLExceptionIsSoftenedWithItsCodesAndTheSqlWithBoundValues() {
        SoftPreparedStatement statement = connection.prepareStatement("select nosuch from v$parameter where name = ?");
        statement.setString(1, "db_name");
        OracleException e = assertThrows(OracleException.class, statement::executeQuery);
        // Error 904 comes from the column nosuch, which does not exist.
        assertEquals(OracleErrorCode.fromInt(904), e.getErrorCodes().get(0));
        assertTrue(e.getMessage().contains("where name = 'db_name'"), e.getMessage());
        // The message also names the SID the connection was opened to.
        assertTrue(e.getMessage().contains("ORCL"), e.getMessage());
        statement.close();
    }
}
