/*
 * Tests thin JDBC connections from OracleConnectionFactory against the ORCL instance. Connections
 * are made by host, port and SID, or by a TNS alias from a home's tnsnames.ora. Failures must show
 * the URL with the password masked and carry the driver's error code, and a connection must
 * reconnect after the instance goes down and comes back. Each test builds a descriptor, asks the
 * factory for a SoftConnection, queries through JDBCTemplate and ends with destroy.
 */
package com.soltevo.oracle.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OracleErrorCode;

class ThinConnectionTest {

    /**
     * JUnit 5 makes a new test instance per method by default, so each test gets a fresh factory
     * over StandIn.PLATFORM.
     */
    private final OracleConnectionFactory factory = new OracleConnectionFactory(StandIn.PLATFORM, null, null);

    @BeforeEach
    void seed() throws SQLException {
        StandIn.reset();
        // The status must be set again after the reset, because the tests' status query expects
        // OPEN and the lost-connection test flips it to SHUTDOWN along the way.
        StandIn.setStatus("ORCL", "OPEN");
    }

    /**
     * Every descriptor connects as SYSTEM to localhost with SID ORCL, so a test picks its outcome
     * only through the password and the port: 1521 with manager connects, 1599 finds nothing
     * listening, and "wrong" is refused.
     */
    private static ThinJDBCDescriptor thin(String password, int port) {
        return new ThinJDBCDescriptor("SYSTEM", password, "localhost", "ORCL", port, false);
    }

    @Test
    void aThinConnectionByHostPortAndSidRunsQueries() {
        SoftConnection connection = factory.createSoftConnection(thin("manager", 1521));
        assertEquals("OPEN", new JDBCTemplate(connection).queryForString("select status from v$instance"));
        connection.destroy();
    }

    @Test
    void aFailedConnectionNamesThePasswordlessUrlAndTheOracleCode() {
        // Nothing listens on port 1599. The message must keep the user and host part of the URL
        // with the password replaced by XXXXXXXX, and the real password must not appear anywhere
        // in it.
        OracleException noListener = assertThrows(OracleException.class, () -> factory.createSoftConnection(thin("manager", 1599)));
        assertTrue(noListener.getMessage().contains("jdbc:oracle:thin:SYSTEM/XXXXXXXX@"), noListener.getMessage());
        assertFalse(noListener.getMessage().contains("manager"));
        // The first code is the one fromInt(17002) returns, so the code must come from the
        // driver's error and not from the message text.
        assertEquals(OracleErrorCode.fromInt(17002), noListener.getErrorCodes().get(0));

        OracleException denied = assertThrows(OracleException.class, () -> factory.createSoftConnection(thin("wrong", 1521)));
        assertEquals(OracleErrorCode.LOGIN_DENIED, denied.getErrorCodes().get(0));
    }

    @Test
    void aTnsAliasIsResolvedFromTheHomesTnsnamesFile(@TempDir Path home) throws IOException {
        File admin = home.resolve("network/admin").toFile();
        admin.mkdirs();
        // The file goes under home/network/admin, where the descriptor looks. Alias ORCLTNS
        // resolves to TCP localhost port 1521 with SID ORCL, the same target the thin tests reach
        // directly.
        Files.write(new File(admin, "tnsnames.ora").toPath(), ("ORCLTNS =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)"
                + "(HOST = localhost)(PORT = 1521))\n    (CONNECT_DATA = (SID = ORCL))\n  )\n").getBytes());
        OracleEnvironment env = new OracleEnvironment(home.toFile(), "oracle", "ORCL", "ORCL");
        SoftConnection connection = factory.createSoftConnection(new TNSNameJDBCDescriptor(env, "ORCLTNS", "SYSTEM", "manager"));
        // Reaching dbid 1234567890 shows the alias led to the ORCL database.
        assertEquals(Long.valueOf(1234567890L), new JDBCTemplate(connection).queryForLong("select dbid from v$database"));
        connection.destroy();

        // A home with no tnsnames.ora already fails in the descriptor constructor, before any
        // connection is tried, and the message points to TNS_ADMIN.
        OracleEnvironment noFile = new OracleEnvironment(home.resolve("other").toFile(), "oracle", "ORCL", "ORCL");
        OracleException e = assertThrows(OracleException.class, () -> new TNSNameJDBCDescriptor(noFile, "ORCLTNS", "SYSTEM", "manager"));
        assertTrue(e.getMessage().contains("TNS_ADMIN"), e.getMessage());
    }

    @Test
    void aLostConnectionIsSeenClosedAndReopened() throws SQLException {
        SoftConnection connection = factory.createSoftConnection(thin("manager", 1521));
        assertFalse(connection.isClosed());
        StandIn.setStatus("ORCL", "SHUTDOWN");
        // isClosed looks at the instance behind the connection: once ORCL reports SHUTDOWN, the
        // still-open connection counts as closed.
        assertTrue(connection.isClosed());
        StandIn.setStatus("ORCL", "OPEN");
        // open reconnects the same SoftConnection object after the instance is OPEN again. close
        // then marks it closed, and destroy is still called at the end.
        connection.open();
        assertEquals("OPEN", new JDBCTemplate(connection).queryForString("select status from v$instance"));
        connection.close();
        assertTrue(connection.isClosed());
        connection.destroy();
    }
}
