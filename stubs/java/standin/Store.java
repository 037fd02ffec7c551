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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
            // A Windows registry ORACLE_HOME seeded without data is the stand-in home too.
            s.execute("UPDATE STANDIN.REGISTRY SET DATA = '" + stubs.resolve("home") + "' WHERE NAME = 'ORACLE_HOME' AND DATA IS NULL");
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

    /** The rows of a query on the SID's schema. */
    public static List<Object[]> rows(String sid, String sql, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = Store.connect(sid); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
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
        return joinsAndHierarchies(sql.replaceAll("(?i)\\bSELECT\\s+UNIQUE\\b", "SELECT DISTINCT"));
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

    private static final Pattern CONNECT_BY = Pattern.compile("(?i)\\bCONNECT\\s+BY\\b");

    private static final Pattern INNER_SELECT = Pattern.compile("(?i)\\(\\s*SELECT\\b");

    private static final Pattern CLAUSE = Pattern.compile("(?i)\\b(FROM|WHERE|START\\s+WITH|CONNECT\\s+BY|GROUP\\s+BY|ORDER\\s+BY)\\b");

    /** A column of the outer side of an Oracle outer join: alias.column(+). */
    private static final Pattern OUTER_COLUMN = Pattern.compile("([\\w$#]+)\\.[\\w$#]+\\s*\\(\\+\\)");

    private static final Pattern CONNECT_BY_PATH = Pattern.compile("(?i)\\bSYS_CONNECT_BY_PATH\\s*\\(");

    /**
     * The (+) outer joins and the hierarchical queries (START WITH ... CONNECT BY PRIOR, with
     * SYS_CONNECT_BY_PATH) of a statement in H2's forms: LEFT JOIN, and a recursive WITH. Each
     * query block is taken apart into its clauses, inner blocks first.
     */
    static String joinsAndHierarchies(String sql) {
        return sql.contains("(+)") || CONNECT_BY.matcher(sql).find() ? block(sql.trim()) : sql;
    }

    /** One query block, its inner blocks rewritten. */
    private static String block(String sql) {
        StringBuilder text = new StringBuilder();
        String unquoted = masked(sql, false);
        Matcher inner = INNER_SELECT.matcher(unquoted);
        int at = 0;
        while (inner.find(at)) {
            int end = close(unquoted, inner.start());
            text.append(sql, at, inner.start() + 1).append(block(sql.substring(inner.start() + 1, end).trim())).append(')');
            at = end + 1;
        }
        String block = text.append(sql.substring(at)).toString();
        String top = masked(block, true);
        if (!top.trim().toUpperCase(Locale.ROOT).startsWith("SELECT")) {
            return block;
        }
        Map<String, String> clause = new LinkedHashMap<>();
        String key = "SELECT";
        at = top.toUpperCase(Locale.ROOT).indexOf(key) + key.length();
        Matcher m = CLAUSE.matcher(top);
        while (m.find()) {
            clause.put(key, block.substring(at, m.start()).trim());
            key = m.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            at = m.end();
        }
        clause.put(key, block.substring(at).trim());
        boolean joins = clause.containsKey("WHERE") && masked(clause.get("WHERE"), false).contains("(+)");
        if (!clause.containsKey("FROM") || !joins && !clause.containsKey("CONNECT BY")) {
            return block;
        }
        if (joins) {
            outerJoins(clause);
        }
        StringBuilder query = new StringBuilder(clause.containsKey("CONNECT BY") ? hierarchy(clause) : "");
        query.append("SELECT ").append(clause.get("SELECT")).append(" FROM ").append(clause.get("FROM"));
        for (String part : new String[] {"WHERE", "GROUP BY", "ORDER BY"}) {
            if (clause.get(part) != null) {
                query.append(' ').append(part).append(' ').append(clause.get(part));
            }
        }
        return query.toString();
    }

    /** The WHERE conditions on alias.column(+) become the ON of a LEFT JOIN of that alias's table. */
    private static void outerJoins(Map<String, String> clause) {
        Map<String, List<String>> on = new LinkedHashMap<>();
        List<String> where = new ArrayList<>();
        for (String condition : split(clause.get("WHERE"), "\\bAND\\b")) {
            Matcher m = OUTER_COLUMN.matcher(masked(condition, false));
            if (m.find()) {
                on.computeIfAbsent(m.group(1).toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(condition.replaceAll("\\s*\\(\\+\\)", ""));
            } else {
                where.add(condition);
            }
        }
        StringBuilder from = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (String table : split(clause.get("FROM"), ",")) {
            List<String> conditions = on.get(alias(table).toUpperCase(Locale.ROOT));
            if (conditions == null) {
                from.append(from.length() > 0 ? ", " : "").append(table);
            } else {
                joined.append(" LEFT JOIN ").append(table).append(" ON ").append(String.join(" AND ", conditions));
            }
        }
        clause.put("FROM", from.append(joined).toString());
        clause.put("WHERE", where.isEmpty() ? null : String.join(" AND ", where));
    }

    /**
     * The WITH of a hierarchy over one table or inner block: its rows (once, so that the bound
     * parameters in them keep their places), and the recursive walk from the START WITH rows to
     * the rows whose columns equal the PRIOR ones. The walk carries the columns the block names as
     * alias.column, and for each SYS_CONNECT_BY_PATH(expression, separator) the path of the row;
     * the block then reads the walk under the same alias.
     */
    private static String hierarchy(Map<String, String> clause) {
        String alias = alias(clause.get("FROM"));
        Pattern column = Pattern.compile("(?i)(?<![\\w$#.])" + Pattern.quote(alias) + "\\.([\\w$#]+)");
        List<String> names = new ArrayList<>();
        List<String> roots = new ArrayList<>();
        for (String part : new String[] {"SELECT", "WHERE", "START WITH", "CONNECT BY"}) {
            Matcher m = column.matcher(clause.get(part) == null ? "" : masked(clause.get(part), false));
            while (m.find()) {
                if (!names.contains(m.group(1).toUpperCase(Locale.ROOT))) {
                    names.add(m.group(1).toUpperCase(Locale.ROOT));
                    roots.add(alias + "." + m.group(1));
                }
            }
        }
        List<String> steps = new ArrayList<>(roots);
        String text = clause.get("SELECT");
        String unquoted = masked(text, false);
        StringBuilder select = new StringBuilder();
        Matcher path = CONNECT_BY_PATH.matcher(unquoted);
        int at = 0;
        while (path.find(at)) {
            int end = close(unquoted, path.end() - 1);
            List<String> arguments = split(text.substring(path.end(), end), ",");
            String pathColumn = "HIERARCHY_PATH" + names.size();
            names.add(pathColumn);
            roots.add("CAST(" + arguments.get(1) + " || " + arguments.get(0) + " AS VARCHAR)");
            steps.add("HIERARCHY." + pathColumn + " || " + arguments.get(1) + " || " + arguments.get(0));
            select.append(text, at, path.start()).append(alias).append('.').append(pathColumn);
            at = end + 1;
        }
        String prior = clause.get("CONNECT BY").replaceAll("(?i)\\bPRIOR\\s+(?:[\\w$#]+\\.)?([\\w$#]+)", "HIERARCHY.$1");
        String with = "WITH RECURSIVE HIERARCHY_ROWS AS (SELECT * FROM " + clause.get("FROM") + "), HIERARCHY("
                + String.join(", ", names) + ") AS (SELECT " + String.join(", ", roots) + " FROM HIERARCHY_ROWS " + alias
                + (clause.get("START WITH") == null ? "" : " WHERE " + clause.get("START WITH")) + " UNION ALL SELECT "
                + String.join(", ", steps) + " FROM HIERARCHY_ROWS " + alias + ", HIERARCHY WHERE " + prior + ") ";
        clause.put("SELECT", select.append(text.substring(at)).toString());
        clause.put("FROM", "HIERARCHY " + alias);
        return with;
    }

    /** The alias of a FROM item: its last name. */
    private static String alias(String table) {
        Matcher m = Pattern.compile("([\\w$#]+)\\s*$").matcher(table);
        return m.find() ? m.group(1) : table.trim();
    }

    /** The parts of the text between the separators that lie outside quotes and parentheses. */
    private static List<String> split(String sql, String separator) {
        List<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile(separator, Pattern.CASE_INSENSITIVE).matcher(masked(sql, true));
        int at = 0;
        while (m.find()) {
            parts.add(sql.substring(at, m.start()).trim());
            at = m.end();
        }
        parts.add(sql.substring(at).trim());
        return parts;
    }

    /** The index of the parenthesis that closes the one at open (in text with its quotes blanked). */
    private static int close(String unquoted, int open) {
        int depth = 0;
        for (int i = open; i < unquoted.length(); i++) {
            depth += unquoted.charAt(i) == '(' ? 1 : unquoted.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return unquoted.length() - 1;
    }

    /**
     * The text with its quoted literals blanked, and with parentheses what they enclose, so that
     * what a pattern finds in it lies outside them; the indexes stay those of the text.
     */
    private static String masked(String sql, boolean parentheses) {
        StringBuilder out = new StringBuilder(sql);
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            quoted ^= c == '\'';
            depth += quoted || !parentheses ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (quoted || c == '\'' || depth > 0 || parentheses && c == ')') {
                out.setCharAt(i, ' ');
            }
        }
        return out.toString();
    }
}
