/*
 * Runs ServerControl over the RAC1 executor for cluster database RACDB, whose instances RAC1 and
 * RAC2 run on node1 and node2. The tests cover status, config and ASM queries, starting and
 * stopping one instance or the whole database, and the error codes of failed commands. Each test
 * starts after a reset in which RAC1 is running and RAC2 is not.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;

class ServerControlTest {

    private final ServerControl srvctl = new ServerControl(StandIn.executor("RAC1"));

    @BeforeEach
    void seed() throws SQLException {
        StandIn.reset();
    }

    @Test
    void statusAndConfigListTheDatabasesInstances() {
        SrvctlStatusResult status = srvctl.status("RACDB");
        assertEquals(2, status.getRacInstances().size());
        assertTrue(status.isSIDRunning("RAC1"));
        assertFalse(status.isSIDRunning("RAC2"));
        // The status result keeps the host even for an instance that is not running.
        assertEquals("node2", status.getInfoForSID("RAC2").getHost());

        SrvctlConfigResult config = srvctl.config("RACDB");
        assertEquals("node1", config.getInfoForSID("RAC1").getHost());
        assertEquals(StandIn.HOME.getPath(), config.getInfoForSID("RAC2").getOracleHome());

        // ASM is queried by node name. localhost reports SID +ASM as running, and asmConfig gives
        // the same home as the database.
        SrvctlAsmStatusResult asm = srvctl.asmStatus("localhost");
        assertEquals("+ASM", asm.getSid());
        assertTrue(asm.isRunning());
        assertEquals(StandIn.HOME.getPath(), srvctl.asmConfig("localhost").getOracleHome());
    }

    @Test
    void instancesAndDatabasesStartAndStop() throws SQLException {
        // Each step starts from the state the step before left: RAC2 is mounted and then stopped,
        // stopping the database also takes RAC1 down, and starting the database with OPEN opens
        // both instances.
        srvctl.start("RACDB", "RAC2", OracleState.MOUNTED);
        assertEquals("MOUNTED", StandIn.status("RAC2"));
        srvctl.stop("RACDB", "RAC2", false);
        assertEquals("SHUTDOWN", StandIn.status("RAC2"));
        srvctl.stopDatabase("RACDB", true);
        assertEquals("SHUTDOWN", StandIn.status("RAC1"));
        srvctl.startDatabase("RACDB", OracleState.OPEN);
        assertEquals("OPEN", StandIn.status("RAC1"));
        assertEquals("OPEN", StandIn.status("RAC2"));
    }

    @Test
    void prkAndOraCodesFailTheCommand() {
        // An unknown database fails with CLUSTER_DATABASE_DOES_NOT_EXIST as its first code.
        OracleException unknown = assertThrows(OracleException.class, () -> srvctl.status("NODB"));
        assertEquals(OracleErrorCode.CLUSTER_DATABASE_DOES_NOT_EXIST, unknown.getErrorCodes().get(0));

        // RAC2 is down after the reset, so stopping it fails, and the exception carries both the
        // stop error and ORACLE_NOT_AVAILABLE.
        OracleException stop = assertThrows(OracleException.class, () -> srvctl.stop("RACDB", "RAC2", true));
        assertTrue(stop.getErrorCodes().contains(OracleErrorCode.ERROR_STOPPING_INSTANCE));
        assertTrue(stop.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE));
    }

    @Test
    void aStatusLineOfAnotherFormIsAnErrorWhenTheExitCodeIsNotZero() {
        // Output in an unexpected form together with exit code 2 makes the SrvctlStatusResult
        // constructor throw rather than report a status.
        assertThrows(OracleException.class, () -> new SrvctlStatusResult(ShellExecutorFactory.createShellExecutor()
                .execute(new ShellCommand("sh", "-c", "echo 'Database is not running.'; exit 2"))));
    }
}
