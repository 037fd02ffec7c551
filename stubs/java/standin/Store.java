package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle host's databases: the one store (an H2 database served over TCP on this
 * machine) that the stand-in driver and tools share. It holds each instance's state in
 * STANDIN.INSTANCES and each instance's views in a schema named after its SID. What the stand-ins
 * answer comes from these rows; this class runs statements on them with Oracle's instance rules
 * and error codes.
 */
public final class Store {

    /** The store's JDBC URL; the setting standin.store (or STANDIN_STORE) points it elsewhere. */
    public static String url() {
        String url = System.getProperty("standin.store", System.getenv("STANDIN_STORE"));
        return (url == null ? "jdbc:h2:tcp://127.0.0.1:9092/standin" : url) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
    }

    private Store() {
    }

    /** reset SEED: empties the store and loads the schema and the seed; prints the SIDs. */
    public static void main(String[] args) throws Exception {
        for (String sid : reset(Paths.get(args[1]))) {
            System.out.println(sid);
        }
    }

    /**
     * Empties the store, then runs schema.sql and the seed file, which makes each instance's schema
     * from instance.sql. Instances seeded without a home get the stand-in home. Returns the SIDs.
     */
    public static List<String> reset(Path seed) throws SQLException, IOException {
        Path stubs = Paths.get("stubs").toAbsolutePath();
        List<String> sids = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("RUNSCRIPT FROM '" + stubs.resolve("schema.sql") + "'");
            // The seed's own RUNSCRIPT paths are relative to the project's root.
            Path script = Files.createTempFile("seed", ".sql");
            Files.write(script, new String(Files.readAllBytes(seed)).replace("RUNSCRIPT FROM 'stubs/",
                    "RUNSCRIPT FROM '" + stubs + "/").getBytes());
            s.execute("RUNSCRIPT FROM '" + script + "'");
            Files.delete(script);
            s.execute("UPDATE STANDIN.INSTANCES SET HOME = '" + stubs.resolve("home") + "' WHERE HOME IS NULL");
            try (ResultSet rs = s.executeQuery("SELECT SID FROM STANDIN.INSTANCES ORDER BY SID")) {
                while (rs.next()) {
                    sids.add(rs.getString(1));
                }
            }
        }
        return sids;
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), "sa", "");
    }

    /** A connection whose unqualified names are the SID's views. */
    public static Connection connect(String sid) throws SQLException {
        Connection c = connect();
        try (Statement s = c.createStatement()) {
            s.execute("SET SCHEMA \"" + sid.replace("\"", "") + "\"");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    public static SQLException oracleError(int code, String text) {
        return new SQLException(String.format("ORA-%05d: %s", code, text), "99999", code);
    }

    /** One column of the SID's row in STANDIN.INSTANCES, or null when there is no such instance. */
    public static String instance(String sid, String column) throws SQLException {
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM STANDIN.INSTANCES WHERE SID = ?")) {
            ps.setString(1, sid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The release of the home's SQL*Plus: the SID's version, else that of an instance of the home. */
    public static String bannerVersion(String sid, String home) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("SELECT VERSION FROM STANDIN.INSTANCES"
                + " ORDER BY CASE WHEN SID = ? THEN 0 WHEN HOME = ? THEN 1 ELSE 2 END, SID")) {
            ps.setString(1, sid);
            ps.setString(2, home);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static String status(String sid) throws SQLException {
        String status = instance(sid, "STATUS");
        if (status == null) {
            throw oracleError(12560, "TNS:protocol adapter error");
        }
        return status;
    }

    public static void update(String sid, String sql, Object... args) throws SQLException {
        try (Connection c = connect(sid); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    private static void setStatus(String sid, String status) throws SQLException {
        update(sid, "UPDATE STANDIN.INSTANCES SET STATUS = ? WHERE SID = ?", status, sid);
    }

    public static void log(String sid, String statement) throws SQLException {
        update(sid, "INSERT INTO STANDIN.STATEMENTS(SID, STATEMENT) VALUES (?, ?)", sid, statement);
    }

    /** STARTUP [NOMOUNT|MOUNT|OPEN]: the state reached, as SQL*Plus reports it. */
    public static String startup(String sid, String target) throws SQLException {
        if (!"SHUTDOWN".equals(status(sid))) {
            throw oracleError(1081, "cannot start already-running ORACLE - shut it down first");
        }
        update(sid, "UPDATE STANDIN.INSTANCES SET STATUS = 'STARTED', STARTED_AT = CURRENT_TIMESTAMP WHERE SID = ?", sid);
        StringBuilder out = new StringBuilder("ORACLE instance started.");
        if (!"NOMOUNT".equals(target)) {
            alterDatabase(sid, "ALTER DATABASE MOUNT");
            out.append("\nDatabase mounted.");
            if (!"MOUNT".equals(target)) {
                alterDatabase(sid, "ALTER DATABASE OPEN");
                out.append("\nDatabase opened.");
            }
        }
        return out.toString();
    }

    /**
     * SHUTDOWN [NORMAL|IMMEDIATE|ABORT]: the lines SQL*Plus prints. An unopened or unmounted
     * database still shuts down, after the ORA-01109 or ORA-01507 line Oracle gives.
     */
    public static String shutdown(String sid, String mode) throws SQLException {
        String status = status(sid);
        if ("SHUTDOWN".equals(status)) {
            throw oracleError(1034, "ORACLE not available");
        }
        StringBuilder out = new StringBuilder();
        if (!"ABORT".equals(mode)) {
            if ("STARTED".equals(status)) {
                out.append("ORA-01507: database not mounted\n");
            } else if ("MOUNTED".equals(status)) {
                out.append("ORA-01109: database not open\n\nDatabase dismounted.\n");
            } else {
                out.append("Database closed.\nDatabase dismounted.\n");
            }
        }
        setStatus(sid, "SHUTDOWN");
        update(sid, "UPDATE V$DATABASE SET OPEN_MODE = 'MOUNTED'");
        return out.append("ORACLE instance shut down.").toString();
    }

    private static final Pattern ALTER_DATABASE = Pattern.compile(
            "\\s*ALTER\\s+DATABASE\\s+(MOUNT|OPEN)\\b(.*?);?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Runs ALTER DATABASE MOUNT|OPEN [READ WRITE|READ ONLY] [RESETLOGS|NORESETLOGS] on the
     * instance; returns false for any other statement.
     */
    public static boolean alterDatabase(String sid, String statement) throws SQLException {
        Matcher m = ALTER_DATABASE.matcher(statement);
        if (!m.matches()) {
            return false;
        }
        String status = status(sid);
        String options = m.group(2).toUpperCase(Locale.ROOT);
        if ("SHUTDOWN".equals(status)) {
            throw oracleError(1034, "ORACLE not available");
        }
        if (m.group(1).equalsIgnoreCase("MOUNT")) {
            if (!"STARTED".equals(status)) {
                throw oracleError(1100, "database already mounted");
            }
            setStatus(sid, "MOUNTED");
            return true;
        }
        if ("STARTED".equals(status)) {
            throw oracleError(1507, "database not mounted");
        }
        if ("OPEN".equals(status)) {
            throw oracleError(1531, "a database already open by the instance");
        }
        String openResetlogs = query(sid, "SELECT OPEN_RESETLOGS FROM V$DATABASE");
        boolean resetlogs = options.matches(".*\\bRESETLOGS\\b.*");
        if (resetlogs && "NOT ALLOWED".equals(openResetlogs)) {
            throw oracleError(1139, "RESETLOGS option only valid after an incomplete database recovery");
        }
        if (!resetlogs && "REQUIRED".equals(openResetlogs)) {
            throw options.contains("NORESETLOGS") ? oracleError(1588, "must use RESETLOGS option for database open")
                    : oracleError(1589, "must use RESETLOGS or NORESETLOGS option for database open");
        }
        setStatus(sid, "OPEN");
        update(sid, "UPDATE V$DATABASE SET OPEN_MODE = ?" + (resetlogs ? ", OPEN_RESETLOGS = 'NOT ALLOWED'" : ""),
                options.contains("READ ONLY") ? "READ ONLY" : "READ WRITE");
        if (resetlogs) {
            newIncarnation(sid);
        }
        return true;
    }

    /**
     * An OPEN RESETLOGS begins a new incarnation of the database: the former current one becomes
     * its parent, and the new one resets the logs at the change after the parent's and now.
     */
    private static void newIncarnation(String sid) throws SQLException {
        update(sid, "UPDATE V$DATABASE_INCARNATION SET STATUS = 'PARENT' WHERE STATUS = 'CURRENT'");
        update(sid, "INSERT INTO V$DATABASE_INCARNATION SELECT MAX(INCARNATION#) + 1, (SELECT RESETLOGS_CHANGE# + 1 FROM V$DATABASE),"
                + " LOCALTIMESTAMP(0), 'CURRENT' FROM V$DATABASE_INCARNATION");
        update(sid, "UPDATE V$DATABASE SET RESETLOGS_CHANGE# = RESETLOGS_CHANGE# + 1, RESETLOGS_TIME ="
                + " (SELECT RESETLOGS_TIME FROM V$DATABASE_INCARNATION WHERE STATUS = 'CURRENT')");
    }

    /**
     * Checks that the instance can run the statement in its state: a down instance runs nothing,
     * one not mounted reads no database views, one not open reads no dictionary views. Returns
     * true when the statement is a query.
     */
    public static boolean check(String sid, String sql) throws SQLException {
        String status = status(sid);
        if ("SHUTDOWN".equals(status)) {
            throw oracleError(1034, "ORACLE not available");
        }
        String upper = sql.toUpperCase(Locale.ROOT);
        if ("STARTED".equals(status) && upper.matches("(?s).*\\bV\\$(DATABASE|DATAFILE|TABLESPACE|LOGFILE|BACKUP)\\b.*")) {
            throw oracleError(1507, "database not mounted");
        }
        if (!"OPEN".equals(status) && upper.matches("(?s).*\\bDBA_\\w+.*")) {
            throw oracleError(1219, "database not open: queries allowed on fixed tables/views only");
        }
        return upper.trim().matches("(?s)(SELECT|WITH)\\b.*");
    }

    /**
     * Runs a statement that is not a query: ALTER DATABASE MOUNT|OPEN changes the instance; any
     * other statement is accepted and written to the statement log.
     */
    public static void change(String sid, String statement) throws SQLException {
        if (!alterDatabase(sid, statement)) {
            log(sid, statement);
        }
    }

    /**
     * Runs one statement the way the instance would: a query gives its rows, one a line with the
     * columns separated by a space; ALTER DATABASE MOUNT|OPEN changes the instance; any other
     * statement is accepted and written to the statement log.
     */
    public static List<String> run(String sid, String sql) throws SQLException {
        String statement = sql.trim().replaceAll(";$", "");
        if (!check(sid, statement)) {
            change(sid, statement);
            return new ArrayList<>();
        }
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(sid); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(toH2(statement))) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i) == null ? "" : rs.getString(i));
                }
                rows.add(row.toString());
            }
        } catch (SQLException e) {
            throw translate(e);
        }
        return rows;
    }

    private static String query(String sid, String sql) throws SQLException {
        try (Connection c = connect(sid); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Rewrites the Oracle dialect where H2 has another form. */
    public static String toH2(String sql) {
        return sql.replaceAll("(?i)\\bSELECT\\s+UNIQUE\\b", "SELECT DISTINCT");
    }

    /** H2's error as the Oracle error for the same fault. */
    public static SQLException translate(SQLException e) {
        if (e.getMessage() != null && e.getMessage().startsWith("ORA-")) {
            return e;
        }
        switch (e.getErrorCode()) {
            case 42101:
            case 42102:
            case 42103:
            case 42104:
                return oracleError(942, "table or view does not exist");
            case 42122:
                return oracleError(904, "invalid identifier");
            case 42000:
            case 42001:
                return oracleError(900, "invalid SQL statement");
            case 23505:
                return oracleError(1, "unique constraint violated");
            default:
                return oracleError(e.getErrorCode(), e.getMessage());
        }
    }
}
