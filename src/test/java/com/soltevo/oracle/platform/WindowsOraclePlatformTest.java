/*
 * Runs WindowsOraclePlatform in this JVM after StandIn.enterWindows, so
 * OraclePlatform.createInstance returns the Windows class, and leaveWindows undoes the switch once
 * the class is done. Registrations come from the registry and are added and removed together with
 * their OracleService<SID> service. Environment discovery gives no OS user, file names follow the
 * Windows home layout, and the service is started and stopped through its service state. SIDs are
 * passed in either case, while service names use the upper-case SID.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.windows.ServiceState;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

/** The Windows platform, in this JVM told it is on Windows, over the reg, sc and oradim stand-ins. */
class WindowsOraclePlatformTest {

    private static WindowsOraclePlatform platform;

    @BeforeAll
    static void enterWindows() throws Exception {
        StandIn.enterWindows();
        // This must come after enterWindows, because createInstance picks the platform class from
        // the OperatingSystem it is given.
        platform = (WindowsOraclePlatform) OraclePlatform.createInstance(OperatingSystem.createInstance());
    }

    @AfterAll
    static void leaveWindows() {
        StandIn.leaveWindows();
    }

    private static DatabaseRegistration find(String sid) {
        return platform.getDatabaseRegistrations().stream().filter(r -> r.getIdentifier().equals(sid)).findFirst().orElse(null);
    }

    @BeforeEach
    void seed() throws SQLException {
        StandIn.reset();
    }

    @Test
    void registrationsAreReadFromTheRegistryAndAddedAndRemovedThroughOradim() throws SQLException {
        assertEquals(StandIn.HOME, find("ORCL").getOracleHome());
        assertFalse(find("ORCL").isStartOnBoot());

        // Adding TSTDB creates the registry entry and a running service, which is queried here
        // with the lower-case SID.
        platform.addDatabaseRegistration(new DatabaseRegistration("TSTDB", StandIn.HOME, false));
        assertEquals(StandIn.HOME, find("TSTDB").getOracleHome());
        assertEquals(ServiceState.RUNNING, platform.queryServiceState("tstdb"));
        OracleException e = assertThrows(OracleException.class,
                () -> platform.addDatabaseRegistration(new DatabaseRegistration("TSTDB", StandIn.HOME, false)));
        // A duplicate add must fail with exactly the PLATFORM_WINDOWS_SERVICE_ADD_ERROR text built
        // from the SID and the home.
        assertEquals(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_SERVICE_ADD_ERROR, "TSTDB", StandIn.HOME), e.getMessage());

        // Removing accepts the lower-case SID and takes away both the registration and the
        // OracleServiceTSTDB service.
        platform.removeDatabaseRegistration("tstdb");
        assertNull(find("TSTDB"));
        assertNull(StandIn.serviceState("OracleServiceTSTDB"));
        // The lookup throws for an unknown SID rather than returning null.
        assertThrows(OracleException.class, () -> platform.removeDatabaseRegistration("TSTDB"));
    }

    @Test
    void environmentIsDiscoveredFromTheRegistryWithoutAnOsUser() {
        // The SID keeps the caller's lower case while the home is still found, and no OS user is
        // set on Windows.
        OracleEnvironment environment = platform.discoverOracleEnvironment("orcl", "ORCL");
        assertEquals(StandIn.HOME, environment.getOracleHome());
        assertEquals("orcl", environment.getSID());
        assertNull(environment.getOsUser());
        assertThrows(OracleException.class, () -> platform.discoverOracleEnvironment("NOSUCH", null));
    }

    @Test
    void pathsUnderTheHomeFollowWindowsNames() {
        File home = new File("C:/oracle/product/11.2.0/dbhome_1");
        // Password and server parameter files go in home/database, named PWD<SID>.ora and
        // spfile<SID>.ora. The plain spfile.ora stays under dbs.
        assertEquals(new File(home, "database"), platform.getDatabasesSubDirectory(home));
        assertEquals(new File(home, "database/PWDORCL.ora"), platform.getPwFile(home, "ORCL"));
        assertEquals(new File(home, "database/spfileORCL.ora"), platform.getSpFile(home, "ORCL"));
        assertEquals(new File(home, "dbs/spfile.ora"), platform.getPlainSpFile(home));
    }

    @Test
    void theServiceStartsWaitingWhileStartPendingAndStops() throws SQLException {
        // After the reset the ORCL service is stopped. startupService returns only once the
        // service has moved past START_PENDING.
        assertEquals(ServiceState.STOPPED, platform.queryServiceState("orcl"));
        platform.startupService("orcl");
        // Read from the store, not through sc: the wait has already seen START_PENDING through.
        assertEquals("RUNNING", StandIn.serviceState("OracleServiceORCL"));
        // ORA_ORCL_AUTOSTART is FALSE, so the service leaves the instance down.
        assertEquals("SHUTDOWN", StandIn.status("ORCL"));

        platform.shutdownService("orcl");
        assertEquals(ServiceState.STOPPED, platform.queryServiceState("orcl"));
    }
}
