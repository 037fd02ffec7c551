package com.soltevo.oracle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.OracleShellExecutor;

import standin.Store;

/**
 * The stand-in Oracle host as the tests use it: stubs/install.sh has started the store and written
 * the seed's SIDs into /etc/oratab; each test class starts from the seed again.
 */
public final class StandIn {

    public static final File HOME = new File("stubs/home").getAbsoluteFile();

    public static final OraclePlatform PLATFORM = OraclePlatform.createInstance(OperatingSystem.createInstance());

    private StandIn() {
    }

    public static void reset() throws SQLException {
        try {
            Store.reset(Paths.get("stubs/seed.sql"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The Oracle shell executor of a seeded SID, as the library makes it. */
    public static OracleShellExecutor executor(String sid) {
        return PLATFORM.createOracleShellExecutor(PLATFORM.discoverOracleEnvironment(sid, null));
    }

    public static String status(String sid) throws SQLException {
        return Store.status(sid);
    }

    /** The statements the instance was sent that change the database, oldest first. */
    public static List<String> statements(String sid) throws SQLException {
        return Store.rows(sid, "SELECT STATEMENT FROM STANDIN.STATEMENTS WHERE SID = ? ORDER BY ID", sid).stream()
                .map(row -> (String) row[0]).collect(Collectors.toList());
    }

    public static void setStatus(String sid, String status) throws SQLException {
        Store.update(sid, "UPDATE STANDIN.INSTANCES SET STATUS = ? WHERE SID = ?", status, sid);
    }

    /** The state of a Windows service as the store holds it (sc query moves a starting one on), or null. */
    public static String serviceState(String name) throws SQLException {
        List<Object[]> rows = Store.rows("STANDIN", "SELECT STATE FROM STANDIN.SERVICES WHERE NAME = ?", name);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    public static void setServiceState(String name, String state) throws SQLException {
        Store.update("STANDIN", "UPDATE STANDIN.SERVICES SET STATE = ? WHERE NAME = ?", state, name);
    }

    private static String osName;

    /**
     * Tells this JVM it runs on Windows (os.name) until {@link #leaveWindows()}: what is made
     * meanwhile (OperatingSystem.createInstance(), the platform, a context) takes the Windows paths.
     * The JDK's own classes that read os.name, for sockets and processes, are set up before, for
     * the host they really run on.
     */
    public static void enterWindows() throws SQLException, IOException, InterruptedException {
        Store.connect().close();
        new ProcessBuilder("true").start().waitFor();
        osName = System.setProperty("os.name", "Windows Server 2019");
    }

    public static void leaveWindows() {
        System.setProperty("os.name", osName);
    }
}
