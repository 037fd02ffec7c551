package oracle.jdbc.driver;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store;

/**
 * Stand-in for Oracle's JDBC driver class oracle.jdbc.driver.OracleDriver (ojdbc8), which the
 * library loads by name in the JVM it launches for OCI connections (OCIJDBCDescriptor), and which
 * the stand-in OracleDataSource connects through, as the real one does. It talks to the store
 * (standin.Store) instead of a database:
 * <ul>
 * <li>{@code jdbc:oracle:oci:/@}: the local instance named by ORACLE_SID, OS authentication; an
 * unknown SID gives ORA-12560. With internal_logon a down instance still connects, as SQL*Plus
 * connects to an idle instance, and each statement then fails with ORA-01034.</li>
 * <li>{@code jdbc:oracle:thin:user/pw@target}, the target a connect descriptor, host:port:sid or a
 * tnsnames.ora alias under oracle.net.tns_admin: a started listener of the store on that host and
 * port, else "IO Error: The Network Adapter could not establish the connection" (17002); then the
 * instance (ORA-12505), user and password (ORA-01017) and state (ORA-01034; without
 * internal_logon ORA-12528 from the listener on a started instance, ORA-01033 on one not open).</li>
 * </ul>
 * The connection is a proxy over an H2 connection to the SID's schema. Each statement first meets
 * the instance's state rules (Store.check); a query runs on H2 in H2's dialect (Store.toH2), any
 * other statement changes the instance or goes to the statement log (Store.change). A connection
 * made before the instance was shut down or restarted is lost: ORA-03113 from then on.
 */
public class OracleDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:oracle:(thin|oci8?):(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern HOST_PORT_SID = Pattern.compile("([^:/()\\s]+):(\\d+):([^:/()\\s]+)");

    private static final Pattern HOST_PORT_SERVICE = Pattern.compile("(?://)?([^:/()\\s]+):(\\d+)/([^:/()\\s]+)");

    public OracleDriver() {
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url.trim()).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = info == null ? new Properties() : info;
        Matcher m = URL.matcher(url.trim());
        m.matches();
        boolean thin = m.group(1).equalsIgnoreCase("thin");
        String rest = m.group(2);
        int at = rest.indexOf('@');
        if (thin && at < 0) {
            throw invalidUrl();
        }
        String credentials = at < 0 ? rest : rest.substring(0, at);
        String target = at < 0 ? "" : rest.substring(at + 1).trim();
        int slash = credentials.indexOf('/');
        String user = slash < 0 ? credentials : credentials.substring(0, slash);
        String password = slash < 0 ? null : credentials.substring(slash + 1);
        if (user.isEmpty() && slash < 0) {
            user = properties.getProperty("user", "");
            password = properties.getProperty("password");
        }
        String internalLogon = properties.getProperty("internal_logon");
        boolean privileged = internalLogon != null && !internalLogon.trim().isEmpty();
        if (!thin && target.isEmpty()) {
            return local(user.isEmpty() ? null : user, password, privileged);
        }
        return remote(target, user, password, privileged);
    }

    /** A bequeath connection to the instance of ORACLE_SID; OS authentication without a user. */
    private static Connection local(String user, String password, boolean privileged) throws SQLException {
        String sid = System.getenv("ORACLE_SID");
        if (sid == null || sid.trim().isEmpty()) {
            throw Store.oracleError(12162, "TNS:net service name is incorrectly specified");
        }
        sid = sid.trim();
        Store.status(sid);
        return logon(sid, user, password, privileged, false);
    }

    /** A connection through a listener of the store to the SID or service the target names. */
    private static Connection remote(String target, String user, String password, boolean privileged) throws SQLException {
        String descriptor;
        List<String[]> addresses = new ArrayList<>();
        String sid;
        String service;
        Matcher m;
        if ((m = HOST_PORT_SID.matcher(target)).matches()) {
            addresses.add(new String[] {m.group(1), m.group(2)});
            sid = m.group(3);
            service = null;
        } else if ((m = HOST_PORT_SERVICE.matcher(target)).matches()) {
            addresses.add(new String[] {m.group(1), m.group(2)});
            sid = null;
            service = m.group(3);
        } else {
            descriptor = target.startsWith("(") ? target : tnsEntry(target);
            for (String address : blocks(descriptor, "ADDRESS")) {
                addresses.add(new String[] {value(address, "HOST"), value(address, "PORT")});
            }
            sid = value(descriptor, "SID");
            service = value(descriptor, "SERVICE_NAME");
        }
        if (addresses.isEmpty()) {
            throw invalidUrl();
        }
        if (sid == null && service == null) {
            throw Store.oracleError(12504, "TNS:listener was not given the SID in CONNECT_DATA");
        }
        try (Connection c = Store.connect()) {
            if (!listening(c, addresses)) {
                throw new SQLRecoverableException("IO Error: The Network Adapter could not establish the connection", "08006", 17002);
            }
            if (sid == null) {
                sid = serviceInstance(c, service);
                if (sid == null) {
                    throw Store.oracleError(12514, "TNS:listener does not currently know of service requested in connect descriptor");
                }
            }
        }
        if (Store.instance(sid, "SID") == null) {
            throw Store.oracleError(12505, "TNS:listener does not currently know of SID given in connect descriptor");
        }
        return logon(sid, user == null ? "" : user, password == null ? "" : password, privileged, true);
    }

    /**
     * Logs on to a known instance: the user and password when a user is given, then the state. A
     * privileged logon reaches an instance in any state; a bequeath one even a down instance.
     */
    private static Connection logon(String sid, String user, String password, boolean privileged, boolean network)
            throws SQLException {
        String status;
        String startedAt;
        try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(
                "SELECT USERNAME, PASSWORD, STATUS, STARTED_AT FROM STANDIN.INSTANCES WHERE SID = ?")) {
            ps.setString(1, sid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw Store.oracleError(12560, "TNS:protocol adapter error");
                }
                if (user != null && !(user.equalsIgnoreCase(rs.getString(1)) && Objects.equals(password, rs.getString(2)))) {
                    throw Store.oracleError(1017, "invalid username/password; logon denied");
                }
                status = rs.getString(3);
                startedAt = rs.getString(4);
            }
        }
        if ("SHUTDOWN".equals(status) && (network || !privileged)) {
            throw Store.oracleError(1034, "ORACLE not available");
        }
        if ("STARTED".equals(status) && network && !privileged) {
            // A started, unmounted instance registers with the listener as blocked.
            throw Store.oracleError(12528, "TNS:listener: all appropriate instances are blocking new connections");
        }
        if (!"OPEN".equals(status) && !privileged) {
            throw Store.oracleError(1033, "ORACLE initialization or shutdown in progress");
        }
        Session session = new Session(sid, Store.connect(sid), !"SHUTDOWN".equals(status), startedAt);
        session.proxy = (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, session);
        return session.proxy;
    }

    /** Whether a started listener of the store serves one of the addresses. */
    private static boolean listening(Connection c, List<String[]> addresses) throws SQLException {
        for (String[] address : addresses) {
            int port;
            try {
                port = Integer.parseInt(address[1] == null ? "" : address[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT HOST FROM STANDIN.LISTENERS WHERE PORT = ? AND STARTED")) {
                ps.setInt(1, port);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (sameHost(rs.getString(1), address[0])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean sameHost(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.trim().equalsIgnoreCase(b.trim()) || (isThisMachine(a) && isThisMachine(b));
    }

    private static boolean isThisMachine(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1")) {
            return true;
        }
        try {
            return h.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            return false;
        }
    }

    /** The instance a service name reaches: one of the database's instances, an open one first. */
    private static String serviceInstance(Connection c, String service) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT SID FROM STANDIN.INSTANCES"
                + " WHERE UPPER(SID) = UPPER(?) OR UPPER(DB_UNIQUE_NAME) = UPPER(?) OR UPPER(?) LIKE UPPER(DB_UNIQUE_NAME) || '.%'"
                + " ORDER BY CASE STATUS WHEN 'OPEN' THEN 0 WHEN 'SHUTDOWN' THEN 2 ELSE 1 END, INST_ID, SID")) {
            ps.setString(1, service);
            ps.setString(2, service);
            ps.setString(3, service);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The connect descriptor of an alias in tnsnames.ora under oracle.net.tns_admin (or TNS_ADMIN). */
    private static String tnsEntry(String alias) throws SQLException {
        String dir = System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"));
        Path file = dir == null || dir.isEmpty() ? null : Paths.get(dir, "tnsnames.ora");
        if (file != null && Files.isRegularFile(file)) {
            String text;
            try {
                text = new String(Files.readAllBytes(file)).replaceAll("#[^\\n]*", "");
            } catch (IOException e) {
                throw new SQLRecoverableException("IO Error: " + e.getMessage(), "08006", 17002);
            }
            int i = 0;
            while (i < text.length()) {
                int eq = text.indexOf('=', i);
                int open = eq < 0 ? -1 : text.indexOf('(', eq);
                if (open < 0) {
                    break;
                }
                int end = close(text, open);
                for (String name : text.substring(i, eq).split(",")) {
                    if (name.trim().equalsIgnoreCase(alias.trim())) {
                        return text.substring(open, end);
                    }
                }
                i = end;
            }
        }
        throw Store.oracleError(12154, "TNS:could not resolve the connect identifier specified");
    }

    /** The index after the parenthesis that closes the one at open. */
    private static int close(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    /** The bodies of the (KEY = ...) parts of a connect descriptor. */
    private static List<String> blocks(String descriptor, String key) {
        List<String> blocks = new ArrayList<>();
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=", Pattern.CASE_INSENSITIVE).matcher(descriptor);
        while (m.find()) {
            blocks.add(descriptor.substring(m.end(), Math.max(m.end(), close(descriptor, m.start()) - 1)));
        }
        return blocks;
    }

    /** The value of the first (KEY = value) in a connect descriptor, or null. */
    private static String value(String descriptor, String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()]*?)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    private static SQLException invalidUrl() {
        return new SQLException("Invalid Oracle URL specified", "99999", 17067);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /** The stand-in has no release of its own. */
    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** One connection: the SID, its H2 connection, and the instance's start as it was at logon. */
    private static final class Session implements InvocationHandler {

        private final String sid;

        private final Connection h2;

        private final boolean wasUp;

        private final String startedAt;

        private volatile boolean closed;

        private volatile boolean lost;

        private Connection proxy;

        Session(String sid, Connection h2, boolean wasUp, String startedAt) {
            this.sid = sid;
            this.h2 = h2;
            this.wasUp = wasUp;
            this.startedAt = startedAt;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "stand-in Oracle connection to " + sid;
                case "close":
                    closed = true;
                    h2.close();
                    return null;
                case "isClosed":
                    return closed;
                case "isValid":
                    try {
                        verify();
                        return true;
                    } catch (SQLException e) {
                        return false;
                    }
                case "createStatement":
                    verifyOpen();
                    return statement(Statement.class, null, (Statement) call(h2, method, args), null, null);
                case "prepareStatement":
                    verifyOpen();
                    return statement(PreparedStatement.class, (String) args[0], null, method, args);
                case "unwrap":
                    return ((Class<?>) args[0]).isInstance(self) ? self : call(h2, method, args);
                case "isWrapperFor":
                    return ((Class<?>) args[0]).isInstance(self) || (Boolean) call(h2, method, args);
                default:
                    return call(h2, method, args);
            }
        }

        private Object statement(Class<?> type, String sql, Statement h2Statement, Method prepare, Object[] prepareArgs) {
            Call call = new Call(this, sql, h2Statement, prepare, prepareArgs);
            call.proxy = Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, call);
            return call.proxy;
        }

        private void verifyOpen() throws SQLException {
            if (closed) {
                throw new SQLRecoverableException("Closed Connection", "08003", 17008);
            }
        }

        /**
         * Fails with ORA-03113 once the instance went down, or started again, after the logon;
         * such a connection stays lost.
         */
        void verify() throws SQLException {
            verifyOpen();
            if (!lost) {
                try (PreparedStatement ps = h2.prepareStatement("SELECT STATUS, STARTED_AT FROM STANDIN.INSTANCES WHERE SID = ?")) {
                    ps.setString(1, sid);
                    try (ResultSet rs = ps.executeQuery()) {
                        lost = !rs.next() || (wasUp && "SHUTDOWN".equals(rs.getString(1))) || !Objects.equals(startedAt, rs.getString(2));
                    }
                } catch (SQLException e) {
                    lost = true;
                }
            }
            if (lost) {
                SQLException e = Store.oracleError(3113, "end-of-file on communication channel");
                throw new SQLRecoverableException(e.getMessage(), "08000", e.getErrorCode());
            }
        }
    }

    /**
     * One statement. A plain one holds its H2 statement from the start; a prepared one keeps its
     * bound parameters and settings and prepares on H2 only when it runs as a query, as H2 cannot
     * parse the statements that never reach it.
     */
    private static final class Call implements InvocationHandler {

        private final Session session;

        private final String sql;

        private final Method prepare;

        private final Object[] prepareArgs;

        private final Map<Integer, Object[]> parameters = new TreeMap<>();

        private final List<Object[]> settings = new ArrayList<>();

        private Statement h2;

        private boolean closed;

        /** Whether the last run went to H2; if not, it changed the instance or went to the log. */
        private boolean ranOnH2 = true;

        private int updateCount = -1;

        private Object proxy;

        Call(Session session, String sql, Statement h2, Method prepare, Object[] prepareArgs) {
            this.session = session;
            this.sql = sql;
            this.h2 = h2;
            this.prepare = prepare;
            this.prepareArgs = prepareArgs;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "stand-in Oracle statement: " + (sql == null ? "" : sql);
                case "execute":
                case "executeQuery":
                case "executeUpdate":
                case "executeLargeUpdate":
                    return run(method, args);
                case "getConnection":
                    return session.proxy;
                case "close":
                    closed = true;
                    if (h2 != null) {
                        h2.close();
                    }
                    return null;
                case "isClosed":
                    return closed || session.closed;
                case "clearParameters":
                    parameters.clear();
                    return null;
                case "getResultSet":
                    if (!ranOnH2) {
                        return null;
                    }
                    break;
                case "getUpdateCount":
                    if (!ranOnH2) {
                        return updateCount;
                    }
                    break;
                case "getMoreResults":
                    if (!ranOnH2) {
                        updateCount = -1;
                        return false;
                    }
                    break;
                case "getWarnings":
                case "clearWarnings":
                    if (h2 == null) {
                        return null;
                    }
                    break;
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(self)) {
                        return self;
                    }
                    break;
                case "isWrapperFor":
                    if (((Class<?>) args[0]).isInstance(self)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            if (name.startsWith("set") && args != null && args.length > 0) {
                if (sql != null && args.length >= 2 && method.getParameterTypes()[0] == int.class) {
                    parameters.put((Integer) args[0], new Object[] {method, args});
                    return null;
                }
                if (h2 == null) {
                    settings.add(new Object[] {method, args});
                    return null;
                }
            }
            if (h2 == null) {
                throw new SQLFeatureNotSupportedException("The stand-in driver has no " + name + " before the statement runs");
            }
            return call(h2, method, args);
        }

        /** Runs the statement: the state rules, then H2 for a query, else the instance or the log. */
        private Object run(Method method, Object[] args) throws Throwable {
            if (closed) {
                throw new SQLException("Closed Statement", "99999", 17009);
            }
            session.verify();
            String statement = (sql != null ? sql : (String) args[0]).trim();
            if (!Store.check(session.sid, statement)) {
                if (method.getName().equals("executeQuery")) {
                    throw new SQLException("SQL string is not Query", "99999", 17128);
                }
                Store.change(session.sid, statement);
                ranOnH2 = false;
                updateCount = 0;
                Class<?> type = method.getReturnType();
                return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
            }
            ranOnH2 = true;
            try {
                if (sql == null) {
                    Object[] h2Args = args.clone();
                    h2Args[0] = Store.toH2(statement);
                    return call(h2, method, h2Args);
                }
                if (h2 == null) {
                    Object[] h2Args = prepareArgs.clone();
                    h2Args[0] = Store.toH2(statement);
                    h2 = (Statement) call(session.h2, prepare, h2Args);
                    for (Object[] setting : settings) {
                        call(h2, (Method) setting[0], (Object[]) setting[1]);
                    }
                }
                for (Object[] parameter : parameters.values()) {
                    call(h2, (Method) parameter[0], (Object[]) parameter[1]);
                }
                return call(h2, method, args);
            } catch (SQLException e) {
                throw Store.translate(e);
            }
        }
    }
}
