/*
 * Answers any command as "status", reading listener rows from the store instead of listener.ora;
 * unlike lsnrctl, it has no start or stop and lists no services.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Oracle's lsnrctl: "status NAME" from the store's listener rows (TNS-01101 for an
 * unknown listener, TNS-12541 for one that is not started).
 */
public final class Lsnrctl {

    private Lsnrctl() {
    }

    public static void main(String[] args) throws SQLException {
        String name = args.length > 1 ? args[1] : "LISTENER";
        List<String> endpoints = new ArrayList<>();
        boolean started = false;
        try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(
                "SELECT PROTOCOL, HOST, PORT, STARTED FROM STANDIN.LISTENERS WHERE UPPER(NAME) = UPPER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    endpoints.add("  (DESCRIPTION=(ADDRESS=(PROTOCOL=" + rs.getString(1) + ")(HOST=" + rs.getString(2)
                            + ")(PORT=" + rs.getInt(3) + ")))");
                    started |= rs.getBoolean(4);
                }
            }
        }
        System.out.println("LSNRCTL for Linux: stand-in");
        System.out.println();
        if (endpoints.isEmpty()) {
            System.out.println("TNS-01101: Could not find service name " + name);
            System.exit(1);
        }
        if (!started) {
            System.out.println("TNS-12541: TNS:no listener");
            System.exit(1);
        }
        System.out.println("STATUS of the LISTENER");
        System.out.println("------------------------");
        System.out.println("Alias                     " + name);
        System.out.println("Listening Endpoints Summary...");
        endpoints.forEach(System.out::println);
        System.out.println("Services Summary...");
        System.out.println("The command completed successfully");
    }
}
