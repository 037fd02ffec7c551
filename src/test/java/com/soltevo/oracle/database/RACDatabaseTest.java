/*
 * Tests how an OracleDatabase, built by the context's OracleDatabaseFactory for RAC1 of RACDB,
 * finds and drives its second instance RAC2. Each test builds the database through database(),
 * which loads the remote instances before anything reads them. The tests then check the remote
 * instance's descriptor, run state transitions on both instances and compare queryState with the
 * status StandIn records. One context is shared by all tests. StandIn is reset before each test,
 * and each test ends by destroying its connections.
 */
package com.soltevo.oracle.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.jdbc.RemoteOCIJDBCDescriptor;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.platform.OracleErrorCode;

import standin.Store;

/** A two-node RAC database (RAC1 here on node1, RAC2 on node2), through the library's context. */
class RACDatabaseTest {

    /**
     * Static so that start builds it once for every test and stop closes it once.
     */
    private static ClassPathXmlApplicationContext context;

    @BeforeAll
    static void start() {
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void seed() throws SQLException {
        // Without the reset, a status a test leaves behind (RAC2 MOUNTED, a changed password)
        // would carry into the next test.
        StandIn.reset();
    }

    private static OracleDatabase database(boolean sysPrivileged) {
        // The sysPrivileged flag only reaches the local thin descriptor; the first test shows the
        // remote descriptor takes over the same password and flag.
        OracleDatabase database = context.getBean(OracleDatabaseFactory.class).createOracleDatabase("RAC1", "RACDB",
                new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "RAC1", 1521, sysPrivileged));
        // This must run before getRemoteInstances, findInstanceWithSID or queryState can see RAC2.
        database.loadRemoteInstances();
        return database;
    }

    @Test
    void remoteInstancesAreLoadedFromSrvctlWithTheLocalCredentials() {
        OracleDatabase database = database(true);
        assertTrue(database.isRAC());
        // The local instance is the primary one, and the same object is returned by both getters.
        assertSame(database.getLocalInstance(), database.getPrimaryInstance());
        assertEquals("node1", database.getLocalInstance().getHostname());
        RemoteRACOracleDatabaseInstance remote = database.getRemoteInstances().get(0);
        assertEquals("RAC2", remote.getSID());
        assertEquals("node2", remote.getHostname());
        assertEquals("RACDB", remote.getDatabaseName());
        // The cast holds because a thin local descriptor gives the remote instance a thin
        // descriptor too.
        ThinJDBCDescriptor thin = (ThinJDBCDescriptor) remote.getJDBCDescriptor();
        assertEquals("manager", thin.getPassword());
        assertTrue(thin.isConnectAsSysPrivileged());
        assertSame(remote, database.findInstanceWithSID("RAC2"));
        // The context outlives the test, so connections are destroyed here rather than on context
        // close.
        database.destroyAllConnections();
    }

    @Test
    void remoteInstancesAreStartedAndStoppedThroughSrvctl() throws SQLException {
        OracleDatabase database = database(true);
        assertEquals(OracleState.SHUTDOWN, database.queryState().findState("RAC2"));
        // The local target is OPEN EXACT and the remote target is MOUNTED AT_OR_ABOVE; RAC2 goes
        // from SHUTDOWN to exactly MOUNTED, as StandIn then records.
        database.transitionState(OracleState.OPEN, DatabaseStateTarget.EXACT, OracleState.MOUNTED, DatabaseStateTarget.AT_OR_ABOVE, false);
        assertEquals("MOUNTED", StandIn.status("RAC2"));
        OracleDatabaseState state = database.queryState();
        assertEquals(OracleState.MOUNTED, state.findState("RAC2"));
        // With RAC2 as the only remote instance, the maximum remote state is its own state.
        assertEquals(OracleState.MOUNTED, state.getMaxRemoteInstanceState());
        assertTrue(state.areAllInstancesGreaterThanOrEqual(OracleState.MOUNTED));

        // An EXACT SHUTDOWN target brings RAC2 down while RAC1 stays OPEN.
        database.transitionState(OracleState.OPEN, DatabaseStateTarget.EXACT, OracleState.SHUTDOWN, DatabaseStateTarget.EXACT, false);
        assertEquals("SHUTDOWN", StandIn.status("RAC2"));
        assertEquals("OPEN", StandIn.status("RAC1"));
        database.destroyAllConnections();
    }

    @Test
    void aRemoteInstanceTheListenerBlocksIsStartedAndADifferentPasswordIsAnError() throws SQLException {
        // The database is not SYS-privileged in this test, so RAC2's descriptor takes over that
        // flag.
        OracleDatabase database = database(false);
        StandIn.setStatus("RAC2", "STARTED");
        assertEquals(OracleState.STARTED, database.queryState().findState("RAC2"));

        // RAC2 is set OPEN with a password other than the 'manager' copied from the local
        // descriptor, so the query of RAC2 fails with LOGIN_DENIED instead of reporting a state.
        Store.update("RAC2", "UPDATE STANDIN.INSTANCES SET STATUS = 'OPEN', PASSWORD = 'other' WHERE SID = 'RAC2'");
        OracleException e = assertThrows(OracleException.class, database::queryState);
        assertTrue(e.getErrorCodes().contains(OracleErrorCode.LOGIN_DENIED));
        database.destroyAllConnections();
    }

    @Test
    void aRemoteInstanceOfAnOciDatabaseIsReachedOnItsNode() throws SQLException {
        // RAC2 is set OPEN before the database is created so that the query through its OCI
        // descriptor can return OPEN.
        StandIn.setStatus("RAC2", "OPEN");
        // Without a JDBC descriptor, the remote instance gets a RemoteOCIJDBCDescriptor aimed at
        // RAC2's node, node2.
        OracleDatabase database = context.getBean(OracleDatabaseFactory.class).createOracleDatabase("RAC1", "RACDB");
        database.loadRemoteInstances();
        RemoteRACOracleDatabaseInstance remote = database.getRemoteInstances().get(0);
        assertEquals("node2", ((RemoteOCIJDBCDescriptor) remote.getJDBCDescriptor()).getHost());
        assertEquals(OracleState.OPEN, database.queryState().findState("RAC2"));
        database.destroyAllConnections();
    }

    @Test
    void theLocalStateOfOneResultMergesWithTheRemoteStatesOfAnother() {
        OracleDatabase database = database(true);
        OracleDatabaseState before = database.queryState();
        // The first query, taken before this line, still holds RAC2's SHUTDOWN; the second query
        // holds the local MOUNTED.
        database.getLocalInstance().transitionState(OracleState.MOUNTED);
        // The argument order matters: the local state comes from the first result (MOUNTED) and
        // the remote states from the second.
        OracleDatabaseState merged = OracleDatabaseState.mergeLocalAndRemoteStates(database.queryState(), before);
        assertEquals(OracleState.MOUNTED, merged.getLocalInstanceState());
        assertEquals(OracleState.SHUTDOWN, merged.findState("RAC2"));
        database.destroyAllConnections();
    }
}
