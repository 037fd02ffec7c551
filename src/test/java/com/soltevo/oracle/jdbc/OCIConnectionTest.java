/*
 * Tests OCI connections from the context's OracleConnectionFactory; each runs in a launched JVM,
 * local for LocalOCIJDBCDescriptor or started on a node through OracleRemoteObjectFactoryLauncher
 * for RemoteOCIJDBCDescriptor. The tests check that queries go through, that an instance shutdown
 * closes the connection and open reconnects it, and, through launchedJvms and assertJvmsEnd, that
 * destroy leaves no launched JVM running. Reset and ORCL OPEN are set once in start for all tests,
 * so a test that changes the status must put it back.
 */
package com.soltevo.oracle.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.platform.remote.OracleRemoteObjectFactoryLauncher;

class OCIConnectionTest {

    private static ClassPathXmlApplicationContext context;

    private static OracleConnectionFactory factory;

    @BeforeAll
    static void start() throws SQLException {
        StandIn.reset();
        StandIn.setStatus("ORCL", "OPEN");
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        factory = context.getBean(OracleConnectionFactory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** The JVMs this test has launched, directly or through ssh, that are still running. */
    private static List<ProcessHandle> launchedJvms() {
        // A process whose command line cannot be read counts as an empty string, so it is not
        // counted.
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().commandLine().orElse("").contains("com.soltevo.")).collect(Collectors.toList());
    }

    private static void assertJvmsEnd() throws InterruptedException {
        // This waits up to 100 times 100 ms, about ten seconds, for the JVMs to exit, and stops
        // early once none is left.
        for (int i = 0; i < 100 && !launchedJvms().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, launchedJvms().size());
    }

    @Test
    void aLocalOciConnectionRunsInALaunchedJvmInTheSidsEnvironment() throws Exception {
        SoftConnection connection = factory.createSoftConnection(
                new LocalOCIJDBCDescriptor(StandIn.PLATFORM.discoverOracleEnvironment("ORCL", null), true));
        JDBCTemplate template = new JDBCTemplate(connection);
        assertEquals("ORCL", template.queryForString("select instance_name from v$instance"));
        // The first query has launched exactly one JVM for this connection.
        assertEquals(1, launchedJvms().size());

        StandIn.setStatus("ORCL", "SHUTDOWN");
        // Shutting the instance down closes the connection without any call on it.
        assertTrue(connection.isClosed());
        StandIn.setStatus("ORCL", "OPEN");
        // open reconnects the same connection, so the existing template works again.
        connection.open();
        assertEquals("OPEN", template.queryForString("select status from v$instance"));

        connection.destroy();
        assertJvmsEnd();
    }

    @Test
    void aConnectionWhoseFirstConnectFailedIsStillDestroyed() throws Exception {
        // With ORCL down, the first connect fails, yet createSoftConnection still returns a closed
        // connection rather than throwing.
        StandIn.setStatus("ORCL", "SHUTDOWN");
        try {
            SoftConnection connection = factory.createSoftConnection(
                    new LocalOCIJDBCDescriptor(StandIn.PLATFORM.discoverOracleEnvironment("ORCL", null), false));
            assertTrue(connection.isClosed());
            connection.destroy();
            assertJvmsEnd();
        } finally {
            // start sets OPEN only once, so later tests need it restored here.
            StandIn.setStatus("ORCL", "OPEN");
        }
    }

    @Test
    void anAsmInstanceIsReachedWithThePrivilegeItsVersionAllows() throws Exception {
        SoftConnection connection = factory.createSoftConnection(
                new LocalOCIJDBCDescriptor(StandIn.PLATFORM.discoverOracleEnvironmentForASMInstance(), true));
        // The ASM instance reports STARTED through the environment found for it.
        assertEquals("STARTED", new JDBCTemplate(connection).queryForString("select status from v$instance"));
        connection.destroy();
        assertJvmsEnd();
    }

    @Test
    void aRemoteOciConnectionIsOpenedThroughTheLauncherOnTheNode() throws Exception {
        // RAC1 of RACDB is reached on node1 through the launcher.
        SoftConnection connection = factory.createSoftConnection(new RemoteOCIJDBCDescriptor("node1",
                StandIn.PLATFORM.discoverOracleEnvironment("RAC1", "RACDB"), true));
        assertEquals("RAC1", new JDBCTemplate(connection).queryForString("select instance_name from v$instance"));
        connection.destroy();
        assertJvmsEnd();
    }

    @Test
    void theLauncherProgramNeedsItsFiveArguments() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> OracleRemoteObjectFactoryLauncher.main(new String[] {"127.0.0.1", "1099"}));
        assertTrue(e.getMessage().startsWith("Usage: "), e.getMessage());
    }
}
