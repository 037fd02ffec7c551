package standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the Windows programs the library runs there: reg ("query KEY"), sc ("query NAME")
 * and Oracle's oradim (-NEW, -DELETE, -STARTUP, -SHUTDOWN of an instance's service). The registry
 * is the store's STANDIN.REGISTRY rows (one a value; a key exists while a value lies in or under
 * it), the services its STANDIN.SERVICES rows; oradim also starts and stops the SID's instance.
 * Names of keys, values and services ignore case, as on Windows. oradim, like Oracle's, reports
 * its errors on stdout and exits 0.
 */
public final class Windows {

    /** The service manager's states, in the order of their codes (1 STOPPED ... 7 PAUSED). */
    private static final List<String> STATES = Arrays.asList("STOPPED", "START_PENDING", "STOP_PENDING", "RUNNING",
            "CONTINUE_PENDING", "PAUSE_PENDING", "PAUSED");

    /** How many sc queries see a service that oradim starts as START_PENDING before it runs. */
    private static final int START_PENDING_QUERIES = 1;

    private Windows() {
    }

    /** PROGRAM ARGS...: reg, sc or oradim. */
    public static void main(String[] args) throws SQLException {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        boolean query = rest.length == 2 && rest[0].equalsIgnoreCase("query");
        if (!args[0].equals("oradim") && !query) {
            System.out.println("ERROR: Invalid syntax.");
            System.exit(1);
        }
        System.exit(args[0].equals("reg") ? reg(rest[1]) : args[0].equals("sc") ? sc(rest[1]) : oradim(rest));
    }

    /** reg query KEY: the key and its values, then its sub-keys as full paths. */
    private static int reg(String key) throws SQLException {
        key = key.replaceAll("\\\\+$", "");
        String prefix = key.toUpperCase(Locale.ROOT) + "\\";
        List<String> values = new ArrayList<>();
        Set<String> subKeys = new LinkedHashSet<>();
        for (String[] row : rows("SELECT KEY_PATH, NAME, TYPE, DATA FROM STANDIN.REGISTRY ORDER BY UPPER(KEY_PATH), UPPER(NAME)")) {
            if (row[0].equalsIgnoreCase(key)) {
                key = row[0];
                values.add("    " + row[1] + "    " + row[2] + "    " + (row[3] == null ? "" : row[3]));
            } else if (row[0].toUpperCase(Locale.ROOT).startsWith(prefix)) {
                int end = row[0].indexOf('\\', prefix.length());
                subKeys.add(end < 0 ? row[0] : row[0].substring(0, end));
            }
        }
        if (values.isEmpty() && subKeys.isEmpty()) {
            System.err.println("ERROR: The system was unable to find the specified registry key or value.");
            return 1;
        }
        System.out.println();
        if (!values.isEmpty()) {
            System.out.println(key);
            values.forEach(System.out::println);
            System.out.println();
        }
        subKeys.forEach(System.out::println);
        return 0;
    }

    /** sc query NAME: the service's state; a starting one runs once its pending queries are used up. */
    private static int sc(String name) throws SQLException {
        List<String[]> service = rows("SELECT NAME, STATE, PENDING FROM STANDIN.SERVICES WHERE UPPER(NAME) = UPPER(?)", name);
        if (service.isEmpty()) {
            System.out.println("[SC] EnumQueryServicesStatus:OpenService FAILED 1060:");
            System.out.println();
            System.out.println("The specified service does not exist as an installed service.");
            return 1060;
        }
        String state = service.get(0)[1];
        if (state.equals("START_PENDING")) {
            boolean pending = Integer.parseInt(service.get(0)[2]) > 0;
            state = pending ? state : "RUNNING";
            update("UPDATE STANDIN.SERVICES SET STATE = ?, PENDING = PENDING - ? WHERE UPPER(NAME) = UPPER(?)",
                    state, pending ? 1 : 0, name);
        }
        System.out.println();
        System.out.println("SERVICE_NAME: " + service.get(0)[0]);
        System.out.println("        TYPE               : 10  WIN32_OWN_PROCESS");
        System.out.println("        STATE              : " + (STATES.indexOf(state) + 1) + "  " + state);
        System.out.println("        WIN32_EXIT_CODE    : 0  (0x0)");
        System.out.println("        SERVICE_EXIT_CODE  : 0  (0x0)");
        System.out.println("        CHECKPOINT         : 0x0");
        System.out.println("        WAIT_HINT          : 0x0");
        return 0;
    }

    /**
     * oradim -NEW|-DELETE|-STARTUP|-SHUTDOWN -SID sid [-STARTMODE auto|manual] [-STARTTYPE srvc,inst]
     * [-SHUTTYPE srvc,inst] [-SHUTMODE n|i|a], for the home of ORACLE_HOME.
     */
    private static int oradim(String[] args) throws SQLException {
        String sid = option(args, "-SID", null);
        String service = "OracleService" + sid;
        List<String[]> states = rows("SELECT STATE FROM STANDIN.SERVICES WHERE UPPER(NAME) = UPPER(?)", service);
        String state = states.isEmpty() ? null : states.get(0)[0];
        String autostart = "ORA_" + sid + "_AUTOSTART";
        List<String[]> sids = rows("SELECT SID FROM STANDIN.INSTANCES WHERE UPPER(SID) = UPPER(?)", sid);
        String instance = sids.isEmpty() ? null : sids.get(0)[0];
        switch (args[0].toUpperCase(Locale.ROOT)) {
            case "-NEW":
                if (state != null) {
                    System.out.println("DIM-00019: create service error");
                    System.out.println("O/S-Error: (OS 1073) The specified service already exists.");
                    return 0;
                }
                List<String[]> home = rows("SELECT KEY_PATH FROM STANDIN.REGISTRY WHERE NAME = 'ORACLE_HOME' AND DATA = ?",
                        System.getenv("ORACLE_HOME"));
                update("INSERT INTO STANDIN.SERVICES(NAME, STATE) VALUES (?, 'RUNNING')", service);
                update("INSERT INTO STANDIN.REGISTRY(KEY_PATH, NAME, DATA) VALUES (?, ?, ?)", home.get(0)[0], autostart,
                        option(args, "-STARTMODE", "manual").equalsIgnoreCase("auto") ? "TRUE" : "FALSE");
                System.out.println("Instance created.");
                return 0;
            case "-DELETE":
                if (state == null) {
                    return serviceError("delete", 1060);
                }
                stopInstance(instance, "IMMEDIATE");
                update("DELETE FROM STANDIN.SERVICES WHERE UPPER(NAME) = UPPER(?)", service);
                update("DELETE FROM STANDIN.REGISTRY WHERE UPPER(NAME) LIKE UPPER(?) ESCAPE '!'", "ORA!_" + sid + "!_%");
                System.out.println("Instance deleted.");
                return 0;
            case "-STARTUP":
                String startType = option(args, "-STARTTYPE", "srvc,inst").toLowerCase(Locale.ROOT);
                if (startType.contains("srvc")) {
                    if (!"STOPPED".equals(state)) {
                        return serviceError("start", state == null ? 1060 : 1056);
                    }
                    update("UPDATE STANDIN.SERVICES SET STATE = 'START_PENDING', PENDING = ? WHERE UPPER(NAME) = UPPER(?)",
                            START_PENDING_QUERIES, service);
                }
                // The service starts its instance when the registry says so.
                List<String[]> start = rows("SELECT DATA FROM STANDIN.REGISTRY WHERE UPPER(NAME) = UPPER(?)", autostart);
                boolean withService = !start.isEmpty() && start.get(0)[0].equalsIgnoreCase("TRUE");
                if ((startType.contains("inst") || withService) && "SHUTDOWN".equals(Store.instance(instance, "STATUS"))) {
                    Store.startup(instance, "OPEN");
                }
                return 0;
            case "-SHUTDOWN":
                String shutType = option(args, "-SHUTTYPE", "srvc,inst").toLowerCase(Locale.ROOT);
                String mode = option(args, "-SHUTMODE", "i").toLowerCase(Locale.ROOT);
                if (shutType.contains("srvc") && !"RUNNING".equals(state)) {
                    return serviceError("stop", state == null ? 1060 : 1062);
                }
                stopInstance(instance, mode.startsWith("a") ? "ABORT" : mode.startsWith("n") ? "NORMAL" : "IMMEDIATE");
                if (shutType.contains("srvc")) {
                    update("UPDATE STANDIN.SERVICES SET STATE = 'STOPPED' WHERE UPPER(NAME) = UPPER(?)", service);
                }
                return 0;
            default:
                System.out.println("Invalid command line: " + String.join(" ", args));
                return 0;
        }
    }

    /** Shuts the instance down when it runs; a stopping service takes its instance along. */
    private static void stopInstance(String instance, String mode) throws SQLException {
        if (instance != null && !"SHUTDOWN".equals(Store.status(instance))) {
            Store.shutdown(instance, mode);
        }
    }

    private static int serviceError(String action, int code) {
        System.out.println("Unable to " + action + " service, OS Error = " + code);
        return 0;
    }

    private static String option(String[] args, String name, String otherwise) {
        for (int i = 1; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase(name)) {
                return args[i + 1];
            }
        }
        return otherwise;
    }

    private static List<String[]> rows(String sql, Object... values) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        for (Object[] row : Store.rows("STANDIN", sql, values)) {
            rows.add(Arrays.stream(row).map(v -> v == null ? null : v.toString()).toArray(String[]::new));
        }
        return rows;
    }

    private static void update(String sql, Object... values) throws SQLException {
        Store.update("STANDIN", sql, values);
    }
}
