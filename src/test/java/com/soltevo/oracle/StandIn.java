package com.soltevo.oracle;

import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLException;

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
        Store.reset(Paths.get("stubs/seed.sql"));
    }

    /** The Oracle shell executor of a seeded SID, as the library makes it. */
    public static OracleShellExecutor executor(String sid) {
        return PLATFORM.createOracleShellExecutor(PLATFORM.discoverOracleEnvironment(sid, null));
    }

    public static String status(String sid) throws SQLException {
        return Store.status(sid);
    }

    public static void setStatus(String sid, String status) throws SQLException {
        Store.update(sid, "UPDATE STANDIN.INSTANCES SET STATUS = ? WHERE SID = ?", status, sid);
    }
}
