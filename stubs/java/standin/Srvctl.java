package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Oracle's srvctl: status, config, start and stop of databases, instances and ASM,
 * answered from the store's instance rows (database unique name, SID, node, home, state).
 */
public final class Srvctl {

    private Srvctl() {
    }

    public static void main(String[] args) throws SQLException {
        // Missing arguments throw instead of printing srvctl's usage text.
        String verb = args[0];
        String noun = args[1];
        // Only the short -d, -n, -i and -o options are read, and -i names one SID rather than
        // srvctl's comma-separated list.
        String db = option(args, "-d");
        String node = option(args, "-n");
        List<String[]> rows = noun.equals("asm")
                ? rows("SID LIKE '+%' AND HOST_NAME = ?", node)
                : rows("DB_UNIQUE_NAME = ?" + (noun.equals("instance") ? " AND SID = ?" : ""), db, option(args, "-i"));
        if (rows.isEmpty()) {
            System.out.println(noun.equals("asm") ? "PRKS-1009 : Failed to get ASM instance configuration on node " + node
                    : "PRKR-1001 : cluster database " + db + " does not exist");
            System.exit(1);
        }
        int exit = 0;
        for (String[] row : rows) {
            String sid = row[0];
            String host = row[1];
            boolean running = !"SHUTDOWN".equals(row[3]);
            if (verb.equals("status")) {
                System.out.println((noun.equals("asm") ? "ASM instance " : "Instance ") + sid + " is "
                        + (running ? "running" : "not running") + " on node " + host + (noun.equals("asm") ? "." : ""));
            } else if (verb.equals("config")) {
                // Config prints one line per instance rather than srvctl's labeled configuration
                // listing.
                System.out.println(noun.equals("asm") ? sid + " " + row[2] : host + " " + sid + " " + row[2]);
            } else if (noun.equals("instance") || running != verb.equals("start")) {
                // A database starts the instances that are down and stops those that run.
                exit |= transition(verb, sid, host, option(args, "-o"));
            }
        }
        System.exit(exit);
    }

    private static int transition(String verb, String sid, String host, String option) {
        try {
            if (verb.equals("start")) {
                Store.startup(sid, option == null ? "OPEN" : option.toUpperCase());
            } else {
                Store.shutdown(sid, option == null ? "IMMEDIATE" : option.toUpperCase());
            }
            return 0;
        } catch (SQLException e) {
            System.out.println((verb.equals("start") ? "PRKP-1001 : Error starting instance " : "PRKP-1002 : Error stopping instance ")
                    + sid + " on node " + host);
            // A blank line sets the cause off from the srvctl message.
            System.out.println();
            System.out.println(e.getMessage());
            return 1;
        }
    }

    private static String option(String[] args, String name) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    /** SID, node, home and state of the instances that match. */
    private static List<String[]> rows(String where, String... values) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(
                "SELECT SID, HOST_NAME, HOME, STATUS FROM STANDIN.INSTANCES WHERE " + where + " ORDER BY INST_ID, SID")) {
            for (int i = 0; i < values.length && values[i] != null; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                }
            }
        }
        return rows;
    }
}
