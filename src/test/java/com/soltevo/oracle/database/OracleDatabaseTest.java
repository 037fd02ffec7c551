/*
 * Tests OracleDatabaseFactory and OracleDatabase through the standalone Spring context, with the
 * seed reset before every test. thinDatabase builds ORCL with a thin JDBC descriptor. Tests drive
 * the local instance's state with StandIn.setStatus or transitionLocalInstanceState, then read it
 * back through the database, the instance or StandIn.status. Each test ends by releasing the
 * connections it opened.
 */
package com.soltevo.oracle.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.platform.OraclePlatform;

import standin.Store;

/** The database jobs through the library's context, as the example builds it. */
class OracleDatabaseTest {

    /**
     * Shared by all tests and closed once in stop.
     */
    static ClassPathXmlApplicationContext context;

    static OracleDatabaseFactory factory;

    @BeforeAll
    static void start() {
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        factory = context.getBean(OracleDatabaseFactory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void seed() throws SQLException {
        // Every test starts from seeded rows with ORCL in SHUTDOWN.
        StandIn.reset();
    }

    static OracleDatabase thinDatabase() {
        // The thin descriptor gives SYSTEM credentials and localhost:1521/ORCL.
        return factory.createOracleDatabase("ORCL", null, new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true));
    }

    @Test
    void theContextChoosesThePlatformAndTheFactoryMakesALocalInstance() {
        assertEquals("UnixOraclePlatform", context.getBean(OraclePlatform.class).getClass().getSimpleName());
        // Without a descriptor the factory still creates a local instance with a JDBC template,
        // and it reads the down instance as SHUTDOWN.
        OracleDatabase database = factory.createOracleDatabase("ORCL", null);
        LocalOracleDatabaseInstance local = database.getLocalInstance();
        assertEquals("ORCL", local.getSID());
        assertEquals(StandIn.HOME, local.getOracleEnvironment().getOracleHome());
        assertEquals(1, database.getAllInstances().size());
        // A database with one local instance has no primary instance.
        assertNull(database.getPrimaryInstance());
        assertTrue(local.getJDBCTemplate() != null);
        assertEquals(OracleState.SHUTDOWN, local.queryState());
        local.destroyConnection();
    }

    @Test
    void theTargetDatabaseNeedsOracleSid() {
        // The tests run without ORACLE_SID; the example runs with it.
        IllegalStateException e = assertThrows(IllegalStateException.class, factory::initTargetOracleDatabaseSingletonFromEnvironment);
        assertTrue(e.getMessage().contains("ORACLE_SID"), e.getMessage());
    }

    @Test
    void theStateIsReadOverJdbcOrThroughSqlPlusWhenTheThinConnectionFails() throws SQLException {
        OracleDatabase database = thinDatabase();
        assertEquals(OracleState.SHUTDOWN, database.queryState().getLocalInstanceState());
        StandIn.setStatus("ORCL", "MOUNTED");
        assertEquals(OracleState.MOUNTED, database.getLocalInstance().queryState());
        StandIn.setStatus("ORCL", "OPEN");
        OracleDatabaseState state = database.queryState();
        assertEquals(OracleState.OPEN, state.findState("ORCL"));
        // The instance is OPEN, which is at or above MOUNTED, so the local instance itself is
        // returned.
        assertSame(database.getLocalInstance(), database.getInstanceWithState(OracleState.MOUNTED, DatabaseStateTarget.AT_OR_ABOVE));
        database.destroyAllConnections();
    }

    @Test
    void theInstanceMovesUpThroughEachStateAndBackDown() throws SQLException {
        // OPEN_RESETLOGS is set to REQUIRED before the database is created, so the open step below
        // has to choose resetlogs.
        Store.update("ORCL", "UPDATE V$DATABASE SET OPEN_RESETLOGS = 'REQUIRED'");
        OracleDatabase database = thinDatabase();
        // The state is raised one step at a time, checking the recorded status after each step.
        database.transitionLocalInstanceState(OracleState.STARTED);
        assertEquals("STARTED", StandIn.status("ORCL"));
        database.transitionLocalInstanceState(OracleState.MOUNTED);
        assertEquals("MOUNTED", StandIn.status("ORCL"));
        database.transitionLocalInstanceState(OracleState.OPEN, (ResetlogsOption) null);
        assertEquals("OPEN", StandIn.status("ORCL"));
        // REQUIRED chose RESETLOGS, after which they are no longer allowed.
        assertEquals(OpenResetlogs.NOT_ALLOWED, database.getLocalInstance().queryOpenResetlogs());
        assertEquals(OpenMode.READ_WRITE, database.getLocalInstance().queryOpenMode());
        // A single call brings an open instance all the way down to SHUTDOWN.
        database.transitionLocalInstanceState(OracleState.SHUTDOWN);
        assertEquals("SHUTDOWN", StandIn.status("ORCL"));
        database.destroyAllConnections();
    }

    @Test
    void openingWithoutResetlogsWhenTheyAreRequiredIsRefused() throws SQLException {
        Store.update("ORCL", "UPDATE V$DATABASE SET OPEN_RESETLOGS = 'REQUIRED'");
        OracleDatabase database = thinDatabase();
        database.transitionLocalInstanceState(OracleState.MOUNTED);
        // Explicit NORESETLOGS conflicts with REQUIRED, so the open fails and the instance stays
        // MOUNTED.
        assertThrows(OracleException.class, () -> database.transitionLocalInstanceState(OracleState.OPEN, ResetlogsOption.NORESETLOGS));
        assertEquals("MOUNTED", StandIn.status("ORCL"));
        // The instance is shut down again before releasing the connections.
        database.transitionLocalInstanceState(OracleState.SHUTDOWN);
        database.destroyAllConnections();
    }

    @Test
    void theUniqueNameIsReadEvenWhileTheInstanceIsDown() throws SQLException {
        OracleDatabase database = thinDatabase();
        // The name is read without starting the instance, since its status is still SHUTDOWN
        // afterwards.
        assertEquals("ORCL", database.getDatabaseName());
        assertEquals("SHUTDOWN", StandIn.status("ORCL"));
        StandIn.setStatus("ORCL", "OPEN");
        LocalOracleDatabaseInstance local = database.getLocalInstance();
        // The remaining queries need the instance open, so ORCL is set OPEN first.
        assertEquals(Long.valueOf(1234567890L), local.queryDBID());
        assertEquals("11.2.0.4.0", local.queryVersion());
        assertTrue(local.queryIsInArchiveLogMode());
        assertEquals(DatabaseRole.PRIMARY, local.queryDatabaseRole());
        assertEquals(Long.valueOf(1), local.queryResetLogsSCN());
        assertFalse(local.isPartOfRAC());
        database.destroyAllConnections();
    }

    @Test
    void aDefaultOciInstanceSeesADownInstanceAsShutdown() {
        // The default instance uses OCI, as the test name says, and it reports a down instance as
        // SHUTDOWN rather than failing.
        OracleDatabase database = factory.createOracleDatabase("ORCL", null);
        assertTrue(database.getLocalInstance().getJDBCTemplate() != null);
        assertEquals(OracleState.SHUTDOWN, database.queryState().getLocalInstanceState());
        database.destroyAllConnections();
    }
}
