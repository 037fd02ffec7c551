/*
 * Tests the Unix platform from StandIn.PLATFORM. It covers registrations read from and written to
 * /etc/oratab, parsing a separate oratab file, finding an environment from a SID or database name,
 * file paths under a home, and the environment variables the OracleShellExecutor sets. Tests that
 * add registrations remove them in finally, so later tests see the file as they found it.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;

class OraclePlatformTest {

    private static final OraclePlatform PLATFORM = StandIn.PLATFORM;

    private static DatabaseRegistration find(String sid) {
        // Matches the identifier exactly and case-sensitively, and returns null when no
        // registration has it.
        return PLATFORM.getDatabaseRegistrations().stream().filter(r -> r.getIdentifier().equals(sid)).findFirst().orElse(null);
    }

    @Test
    void registrationsAreReadAddedAndRemovedInOratab() throws IOException {
        assertEquals(StandIn.HOME, find("ORCL").getOracleHome());
        assertFalse(find("ORCL").isStartOnBoot());

        PLATFORM.addDatabaseRegistration(new DatabaseRegistration("TSTDB", StandIn.HOME, true));
        try {
            assertTrue(find("TSTDB").isStartOnBoot());
            // A second add for the same SID fails even though its start-on-boot flag differs.
            assertThrows(OracleException.class,
                    () -> PLATFORM.addDatabaseRegistration(new DatabaseRegistration("TSTDB", StandIn.HOME, false)));
        } finally {
            // finally removes TSTDB even when an assertion fails, so the entry cannot leak into
            // other tests.
            PLATFORM.removeDatabaseRegistration("TSTDB");
        }
        assertEquals(null, find("TSTDB"));

        // The installation's own entry has no marker line above it, so it stays.
        String before = new String(Files.readAllBytes(new File("/etc/oratab").toPath()));
        // Removing ORCL throws, and comparing the file bytes before and after shows nothing was
        // written.
        assertThrows(OracleException.class, () -> PLATFORM.removeDatabaseRegistration("ORCL"));
        assertEquals(before, new String(Files.readAllBytes(new File("/etc/oratab").toPath())));
    }

    @Test
    void oratabLinesParseWithUpperCaseFlagsAndTheLaterLineWins(@TempDir Path dir) throws IOException {
        Path oratab = dir.resolve("oratab");
        // Comment and blank lines are skipped, the trailing "# trailing" is cut off and leading
        // spaces are trimmed. "broken line" has no fields and is dropped, and B with a lower-case
        // y is dropped too. A appears twice and the later A:/u01/a2:N replaces the first, so one
        // registration remains, with home /u01/a2 and no start on boot.
        Files.write(oratab, ("# comment\n\n  A:/u01/a:Y  # trailing\nB:/u01/b:y\nbroken line\nA:/u01/a2:N\n").getBytes());
        Collection<DatabaseRegistration> registrations = new OratabFile(oratab.toFile()).getDatabaseRegistrations();
        assertEquals(1, registrations.size());
        DatabaseRegistration a = registrations.iterator().next();
        assertEquals(new File("/u01/a2"), a.getOracleHome());
        assertFalse(a.isStartOnBoot());
    }

    @Test
    void environmentIsDiscoveredBySidDatabaseNameTrimmedSidAndWildcard() {
        // With no database name, the SID's oratab entry gives the home, and the OS user is the
        // user running this JVM.
        OracleEnvironment bySid = PLATFORM.discoverOracleEnvironment("ORCL", null);
        assertEquals(StandIn.HOME, bySid.getOracleHome());
        assertEquals(System.getProperty("user.name"), bySid.getOsUser());

        // An unknown SID falls back to the database name ORCL to find the home.
        assertEquals(StandIn.HOME, PLATFORM.discoverOracleEnvironment("NOSUCH", "ORCL").getOracleHome());
        // ORCL12 has no entry of its own but matches ORCL after trimming. The environment keeps
        // ORCL12 as its SID and takes ORCL's home.
        OracleEnvironment trimmed = PLATFORM.discoverOracleEnvironment("ORCL12", null);
        assertEquals("ORCL12", trimmed.getSID());
        assertEquals(StandIn.HOME, trimmed.getOracleHome());

        // With no match and no wildcard entry the lookup throws. Once a "*" entry exists, the same
        // lookup returns the wildcard's home, and the entry is removed in finally.
        assertThrows(OracleException.class, () -> PLATFORM.discoverOracleEnvironment("NOSUCH", null));
        PLATFORM.addDatabaseRegistration(new DatabaseRegistration("*", StandIn.HOME, false));
        try {
            assertEquals(StandIn.HOME, PLATFORM.discoverOracleEnvironment("NOSUCH", null).getOracleHome());
        } finally {
            PLATFORM.removeDatabaseRegistration("*");
        }

        // An ASM instance SID such as +ASM1 becomes +ASM for both the SID and the database name.
        OracleEnvironment asm = PLATFORM.discoverOracleEnvironment("+ASM1", null);
        assertEquals("+ASM", asm.getSID());
        assertEquals("+ASM", asm.getDatabaseName());
    }

    @Test
    void pathsUnderTheHomeFollowUnixNames() {
        File home = new File("/u01/app/oracle");
        // On Unix every one of these files lives in home/dbs, with the SID in the file name.
        assertEquals(new File(home, "dbs/orapwORCL"), PLATFORM.getPwFile(home, "ORCL"));
        assertEquals(new File(home, "dbs/initORCL.ora"), PLATFORM.getInitFile(home, "ORCL"));
        assertEquals(new File(home, "dbs/spfileORCL.ora"), PLATFORM.getSpFile(home, "ORCL"));
        assertEquals(new File(home, "dbs/spfile.ora"), PLATFORM.getPlainSpFile(home));
        assertEquals(new File(home, "dbs/lkORCL"), PLATFORM.getLkFile(home, "ORCL"));
        assertEquals(new File(home, "dbs/hc_ORCL.dat"), PLATFORM.getHcFile(home, "ORCL"));
    }

    @Test
    void theOracleShellExecutorSetsTheSidsEnvironment() {
        OracleShellExecutor executor = StandIn.executor("ORCL");
        String home = StandIn.HOME.getPath();
        assertEquals(home, executor.getEnvironmentVariable("ORACLE_HOME").getValue());
        assertEquals("ORCL", executor.getSID());
        // PATH must begin with home/bin, so the home's binaries come before any others of the same
        // name.
        assertTrue(executor.getEnvironmentVariable("PATH").getValue().startsWith(home + "/bin:"));
        assertEquals(home + "/lib:" + home + "/lib32:" + home + "/bin:" + home + "/rdbms/lib",
                executor.getEnvironmentVariable("LD_LIBRARY_PATH").getValue());
        // JAVA_HOME is set to an empty string rather than left unset.
        assertEquals("", executor.getEnvironmentVariable("JAVA_HOME").getValue());
    }
}
