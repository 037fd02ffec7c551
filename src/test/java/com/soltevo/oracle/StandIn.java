package com.soltevo.oracle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
        List<String> statements = new ArrayList<>();
        try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(
                "SELECT STATEMENT FROM STANDIN.STATEMENTS WHERE SID = ? ORDER BY ID")) {
            ps.setString(1, sid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    statements.add(rs.getString(1));
                }
            }
        }
        return statements;
    }

    public static void setStatus(String sid, String status) throws SQLException {
        Store.update(sid, "UPDATE STANDIN.INSTANCES SET STATUS = ? WHERE SID = ?", status, sid);
    }
}
