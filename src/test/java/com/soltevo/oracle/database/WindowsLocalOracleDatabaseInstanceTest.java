/*
 * Tests a local instance that runs as the Windows service OracleServiceORCL. The instance's Oracle
 * state depends on the service: with the service stopped it reads SHUTDOWN whatever status is
 * recorded, with it running it reads the recorded status, and any other service state raises an
 * error. StandIn must enter Windows before the context is built, and leave it only after the
 * context is closed. Each test gets a new instance from a reset StandIn.
 */
package com.soltevo.oracle.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.windows.ServiceState;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.logging.MsgKey;

/** A local instance run as a Windows service, through the library's context in this JVM told it is on Windows. */
class WindowsLocalOracleDatabaseInstanceTest {

    private static ClassPathXmlApplicationContext context;

    private WindowsLocalOracleDatabaseInstance instance;

    @BeforeAll
    static void start() throws Exception {
        // This must come before the context is built, because the cast in create relies on the
        // factory producing the Windows instance class.
        StandIn.enterWindows();
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
    }

    @AfterAll
    static void stop() {
        context.close();
        // Leaving only after close keeps later test classes in this JVM from seeing Windows.
        StandIn.leaveWindows();
    }

    @BeforeEach
    void create() throws SQLException {
        StandIn.reset();
        // The database name is null; only the SID and the thin SYSTEM descriptor identify ORCL.
        instance = (WindowsLocalOracleDatabaseInstance) context.getBean(OracleDatabaseFactory.class).createOracleDatabase("ORCL",
                null, new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true)).getLocalInstance();
    }

    @AfterEach
    void destroy() {
        // Each test has its own instance, so its connection is destroyed after every test.
        instance.destroyConnection();
    }

    @Test
    void theInstanceStartsWithItsServiceAndStopsWithIt() throws SQLException {
        assertEquals(OracleState.SHUTDOWN, instance.queryState());
        // Opening the instance also starts its service, as the RUNNING service state shows.
        instance.transitionState(OracleState.OPEN);
        assertEquals(ServiceState.RUNNING, instance.queryServiceState());
        assertEquals("OPEN", StandIn.status("ORCL"));

        // Stopping the service takes the instance down with it, so both the query and StandIn
        // report SHUTDOWN.
        instance.transitionServiceState(ServiceState.STOPPED);
        assertEquals("STOPPED", StandIn.serviceState("OracleServiceORCL"));
        assertEquals(OracleState.SHUTDOWN, instance.queryState());
        assertEquals("SHUTDOWN", StandIn.status("ORCL"));
    }

    @Test
    void onlyARunningServiceHasItsInstanceAskedAndOtherStatesAreRejected() throws SQLException {
        StandIn.setStatus("ORCL", "MOUNTED");
        // The MOUNTED status is hidden while the service is not running, so the query reads
        // SHUTDOWN.
        assertEquals(OracleState.SHUTDOWN, instance.queryState());
        StandIn.setServiceState("OracleServiceORCL", "RUNNING");
        assertEquals(OracleState.MOUNTED, instance.queryState());

        StandIn.setServiceState("OracleServiceORCL", "PAUSED");
        // PAUSED is neither running nor stopped, so the query throws instead of guessing a state.
        OracleException e = assertThrows(OracleException.class, instance::queryState);
        assertEquals(MessageBundle.localizeMessage(MsgKey.DATABASE_BAD_ORACLE_SERVICE_STATE, "ORCL", ServiceState.PAUSED), e.getMessage());
        // START_PENDING is rejected as a target before any service call.
        assertThrows(IllegalArgumentException.class, () -> instance.transitionServiceState(ServiceState.START_PENDING));
    }
}
