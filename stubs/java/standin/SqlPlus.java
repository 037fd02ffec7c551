package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for Oracle's sqlplus: reads statements from stdin, one a line or up to a ';', until
 * EXIT, and runs them on the store as the instance named by ORACLE_SID. Errors are printed as
 * ORA-/SP2- lines on stdout with exit code 0, as SQL*Plus does.
 */
public final class SqlPlus {

    private final PrintStream out = new PrintStream(System.out, true);

    private final String sid = System.getenv("ORACLE_SID");

    private boolean connected;

    private final Recovery recovery = new Recovery(sid, out);

    private SqlPlus() {
    }

    /**
     * Arguments other than -S are ignored, so a logon such as / AS SYSDBA on the command line
     * connects nothing here, unlike SQL*Plus; only a CONNECT line connects.
     */
    public static void main(String[] args) throws IOException, SQLException {
        boolean silent = false;
        for (String arg : args) {
            silent |= arg.equalsIgnoreCase("-S");
        }
        new SqlPlus().run(silent);
    }

    private void run(boolean silent) throws IOException, SQLException {
        if (!silent) {
            out.println("SQL*Plus: Release " + Store.bannerVersion(sid, System.getenv("ORACLE_HOME")) + " Production on "
                    + new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date()));
            out.println();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StringBuilder buffer = new StringBuilder();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String trimmed = line.trim();
            if (buffer.length() == 0) {
                String word = trimmed.split("\\s+")[0].replace(";", "").toUpperCase(Locale.ROOT);
                // SET lines are skipped, so settings such as HEADING or FEEDBACK have no effect,
                // unlike SQL*Plus.
                if (word.isEmpty() || word.equals("SET")) {
                    continue;
                }
                if (word.equals("EXIT") || word.equals("QUIT")) {
                    break;
                }
                if (word.equals("CONNECT") || word.equals("STARTUP") || word.equals("SHUTDOWN")) {
                    command(word, trimmed.replaceAll(";$", "").toUpperCase(Locale.ROOT), silent);
                    continue;
                }
                if (word.equals("ORADEBUG") || word.equals("RECOVER")) {
                    recovery(word, trimmed, in);
                    continue;
                }
            }
            buffer.append(line).append('\n');
            if (trimmed.endsWith(";") || trimmed.equals("/")) {
                statement(buffer.toString().trim().replaceAll("[;/]$", ""));
                buffer.setLength(0);
            }
        }
        out.flush();
        // The exit code is always 0, even after EXIT with a code, which SQL*Plus would return.
        System.exit(0);
    }

    private void command(String word, String line, boolean silent) {
        try {
            if (word.equals("CONNECT")) {
                String status = Store.status(sid);
                connected = true;
                if (!silent) {
                    out.println("SHUTDOWN".equals(status) ? "Connected to an idle instance." : "Connected.");
                }
            } else if (!connected) {
                out.println("SP2-0640: Not connected");
            } else if (word.equals("STARTUP")) {
                out.println(Store.startup(sid, line.replace("STARTUP", "").trim()));
            } else {
                out.println(Store.shutdown(sid, line.replace("SHUTDOWN", "").trim()));
            }
        } catch (SQLException e) {
            error(e);
        }
    }

    private void statement(String sql) {
        if (!connected) {
            out.println("SP2-0640: Not connected");
            return;
        }
        try {
            if (recovery.dumpLogfile(sql)) {
                return;
            }
            // Rows print without column headings or a row count, unlike SQL*Plus by default.
            for (String row : Store.run(sid, sql)) {
                out.println(row);
            }
        } catch (SQLException e) {
            out.println("ERROR at line 1:");
            error(e);
        }
    }

    /** oradebug and the interactive RECOVER (Recovery), which reads its answers from stdin. */
    private void recovery(String word, String line, BufferedReader in) throws IOException {
        if (!connected) {
            out.println("SP2-0640: Not connected");
            return;
        }
        try {
            if (word.equals("ORADEBUG")) {
                recovery.oradebug(line);
            } else {
                recovery.recover(line, in);
            }
        } catch (SQLException e) {
            error(e);
        }
    }

    private void error(SQLException e) {
        if (e.getMessage() != null && e.getMessage().startsWith("ORA-")) {
            out.println(e.getMessage());
        } else {
            System.err.println(e);
        }
    }
}
