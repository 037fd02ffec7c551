package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the media recovery side of Oracle's sqlplus and instance: {@code oradebug
 * setmypid|tracefile_name}, {@code ALTER SYSTEM DUMP LOGFILE} (the log's header written to the
 * session's trace file) and the interactive {@code RECOVER DATABASE} exchange. The redo is the
 * instance's rows: V$LOG with V$LOGFILE (online logs; the current one has no NEXT_CHANGE#),
 * V$ARCHIVED_LOG, and V$RECOVER_FILE (the change from which each datafile needs recovery, moved on
 * as logs are applied; no row, no recovery required).
 */
final class Recovery {

    /** Every redo log of the instance, online members and archived logs, with their incarnation. */
    private static final String LOGS = "SELECT * FROM (SELECT F.MEMBER NAME, L.THREAD#, L.SEQUENCE#, L.FIRST_CHANGE#, L.FIRST_TIME,"
            + " L.NEXT_CHANGE#, L.NEXT_TIME, D.RESETLOGS_CHANGE#, D.RESETLOGS_TIME FROM V$LOG L JOIN V$LOGFILE F ON F.GROUP# = L.GROUP#"
            + " CROSS JOIN V$DATABASE D UNION ALL SELECT NAME, THREAD#, SEQUENCE#, FIRST_CHANGE#, FIRST_TIME, NEXT_CHANGE#, NEXT_TIME,"
            + " RESETLOGS_CHANGE#, RESETLOGS_TIME FROM V$ARCHIVED_LOG) ";

    private static final Pattern DUMP = Pattern.compile("\\s*ALTER\\s+SYSTEM\\s+DUMP\\s+LOGFILE\\s+'((?:[^']|'')*)'.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern RECOVER = Pattern.compile("RECOVER\\s+(AUTOMATIC\\s+)?DATABASE(\\s+USING\\s+BACKUP\\s+CONTROLFILE)?"
            + "(?:\\s+UNTIL\\s+(?:CANCEL|CHANGE\\s+(\\d+)|TIME\\s+'([^']*)'))?\\s*;?", Pattern.CASE_INSENSITIVE);

    private static final String PROMPT = "Specify log: {<RET>=suggested | filename | AUTO | CANCEL}";

    private final String sid;

    private final PrintStream out;

    private final Path traceFile;

    private boolean attached;

    Recovery(String sid, PrintStream out) {
        this.sid = sid;
        this.out = out;
        try {
            // target/trace, beside the stand-in's classes; one trace file a session, as Oracle names it.
            traceFile = Paths.get(Recovery.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .resolveSibling("trace").resolve(String.valueOf(sid).toLowerCase(Locale.ROOT) + "_ora_" + ProcessHandle.current().pid() + ".trc");
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** oradebug setmypid|tracefile_name: attaches to this session's process, or prints its trace file. */
    void oradebug(String line) {
        String command = line.trim().replaceAll("(?i)^oradebug\\s*|;$", "").trim();
        if (command.equalsIgnoreCase("setmypid")) {
            attached = true;
            out.println("Statement processed.");
        } else if (!attached) {
            out.println("ORA-00074: no process has been specified");
        } else if (command.equalsIgnoreCase("tracefile_name")) {
            out.println(traceFile);
        } else {
            out.println("ORA-00070: command " + command + " is not valid");
        }
    }

    /** ALTER SYSTEM DUMP LOGFILE '<f>' ...: appends the log's header to the trace file; false for any other statement. */
    boolean dumpLogfile(String sql) throws SQLException {
        Matcher m = DUMP.matcher(sql);
        if (!m.matches()) {
            return false;
        }
        if ("SHUTDOWN".equals(Store.status(sid))) {
            throw Store.oracleError(1034, "ORACLE not available");
        }
        String file = m.group(1).replace("''", "'");
        Log log = log(file);
        List<String> lines = new ArrayList<>();
        if (!Files.exists(traceFile)) {
            lines.add("Trace file " + traceFile);
        }
        lines.addAll(Arrays.asList("DUMP OF REDO FROM FILE '" + file + "'",
                String.format(" thread: %d seq: 0x%08x eot: %d dis: 0", log.thread, log.sequence, log.next == null ? 1 : 0),
                String.format(" resetlogs count: 0x%x scn: %s (%d)", resetlogsId(log.resetlogsTime), scn(log.resetlogs), log.resetlogs),
                String.format(" Low  scn: %s (%d) %s", scn(log.first), log.first, date(log.firstTime)),
                log.next == null ? " Next scn: 0xffff.ffffffff 01/01/1988 00:00:00"
                        : String.format(" Next scn: %s (%d) %s", scn(log.next), log.next, date(log.nextTime)),
                "END OF REDO DUMP"));
        try {
            Files.createDirectories(traceFile.getParent());
            Files.write(traceFile, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * RECOVER [AUTOMATIC] DATABASE [USING BACKUP CONTROLFILE] [UNTIL CANCEL|CHANGE n|TIME '...']:
     * asks for the log of each change needed (ORA-00279, ORA-00289, ORA-00280, then the prompt),
     * applies the log given or, when automatic, the suggested one, and stops on CANCEL, at the
     * point, or at the end of the redo. A wrong log ends the session with its error, as Oracle does.
     */
    void recover(String line, BufferedReader in) throws SQLException, IOException {
        Matcher m = RECOVER.matcher(line.trim());
        if (!m.matches()) {
            throw Store.oracleError(905, "missing keyword");
        }
        String status = Store.status(sid);
        if ("SHUTDOWN".equals(status)) {
            throw Store.oracleError(1034, "ORACLE not available");
        } else if ("STARTED".equals(status)) {
            throw Store.oracleError(1507, "database not mounted");
        } else if ("OPEN".equals(status)) {
            throw Store.oracleError(283, "recovery session canceled due to errors\nORA-01124: cannot recover data file "
                    + query("SELECT MIN(FILE#) FROM V$DATAFILE").get(0)[0] + " - file is in use or recovery");
        }
        boolean automatic = m.group(1) != null;
        boolean backupControlfile = m.group(2) != null;
        Long untilChange = m.group(3) == null ? null : Long.valueOf(m.group(3));
        Timestamp untilTime = m.group(4) == null ? null : time(m.group(4));
        List<Object[]> needed = query("SELECT CHANGE#, TIME FROM V$RECOVER_FILE ORDER BY CHANGE#");
        if (needed.isEmpty()) {
            throw Store.oracleError(283, "recovery session canceled due to errors\nORA-00264: no recovery required");
        }
        long need = ((Number) needed.get(0)[0]).longValue();
        Timestamp needTime = (Timestamp) needed.get(0)[1];
        Log applied = null;
        while ((applied == null || applied.next != null) && (untilChange == null || need < untilChange)
                && (untilTime == null || needTime == null || needTime.before(untilTime))) {
            List<Log> last = logs("WHERE RESETLOGS_CHANGE# = (SELECT RESETLOGS_CHANGE# FROM V$DATABASE) AND FIRST_CHANGE# <= ?"
                    + " ORDER BY FIRST_CHANGE# DESC", need);
            long thread = last.isEmpty() ? 1 : last.get(0).thread;
            long sequence = last.isEmpty() ? 1 : last.get(0).sequence + (last.get(0).next != null && last.get(0).next <= need ? 1 : 0);
            String file = archivedLogName(thread, sequence);
            out.println("ORA-00279: change " + need + " generated at " + date(needTime) + " needed for thread " + thread);
            out.println("ORA-00289: suggestion : " + file);
            out.println("ORA-00280: change " + need + " for thread " + thread + " is in sequence #" + sequence);
            if (applied != null) {
                out.println("ORA-00278: log file '" + applied.name + "' no longer needed for this recovery");
            }
            Log log = null;
            if (automatic) {
                try {
                    log = open(file, thread, sequence);
                } catch (SQLException e) {
                    out.println(e.getMessage());
                }
            }
            if (log == null) {
                out.println(PROMPT);
                String answer = in.readLine();
                if (answer == null) {
                    return;
                }
                answer = answer.trim();
                if (answer.equalsIgnoreCase("CANCEL")) {
                    finish(false, backupControlfile, "Media recovery cancelled.");
                    return;
                }
                boolean auto = answer.equalsIgnoreCase("AUTO");
                automatic |= auto;
                try {
                    log = open(auto || answer.isEmpty() ? file : answer, thread, sequence);
                } catch (SQLException e) {
                    out.println(e.getMessage());
                    return;
                }
            }
            applied = log;
            if (log.next != null) {
                need = log.next;
                needTime = log.nextTime;
            }
            // Recovery UNTIL a point inside the log stops there.
            if (untilChange != null && (log.next == null || untilChange < log.next)) {
                need = untilChange;
            }
            if (untilTime != null && (log.nextTime == null || untilTime.before(log.nextTime))) {
                needTime = untilTime;
            }
            Store.update(sid, "UPDATE V$RECOVER_FILE SET CHANGE# = ?, TIME = ? WHERE CHANGE# <= ?", need, needTime, need);
        }
        if (applied != null) {
            out.println("Log applied.");
        }
        finish(applied != null && applied.next == null && untilChange == null && untilTime == null, backupControlfile,
                "Media recovery complete.");
    }

    /**
     * Ends recovery: at the end of the redo nothing needs recovery any more; short of it, or with a
     * backup controlfile, the database must be opened with RESETLOGS.
     */
    private void finish(boolean endOfRedo, boolean backupControlfile, String message) throws SQLException {
        if (endOfRedo) {
            Store.update(sid, "DELETE FROM V$RECOVER_FILE");
        }
        if (!endOfRedo || backupControlfile) {
            Store.update(sid, "UPDATE V$DATABASE SET OPEN_RESETLOGS = 'REQUIRED'");
        }
        out.println(message);
    }

    /** The log of that name, when it is the one recovery wants. */
    private Log open(String file, long thread, long sequence) throws SQLException {
        Log log = log(file);
        if (log.thread != thread) {
            throw logError(325, "archived log for thread " + thread + ", wrong thread # " + log.thread + " in header", file);
        } else if (log.sequence != sequence) {
            throw logError(310, "archived log contains sequence " + log.sequence + "; sequence " + sequence + " required", file);
        }
        return log;
    }

    /** The log of that name; Oracle's error for a file that is missing or holds no redo. */
    private Log log(String file) throws SQLException {
        List<Log> logs = logs("WHERE NAME = ?", file);
        if (!logs.isEmpty()) {
            return logs.get(0);
        } else if (Files.exists(Paths.get(file))) {
            throw logError(339, "archived log does not contain any redo", file);
        }
        throw Store.oracleError(308, "cannot open archived log '" + file + "'\nORA-27037: unable to obtain file status");
    }

    private static SQLException logError(int code, String text, String file) {
        return Store.oracleError(code, text + "\nORA-00334: archived log: '" + file + "'");
    }

    /**
     * The archived log's name as the instance makes it: LOG_ARCHIVE_DEST_1's location (else
     * ?/dbs/arch) and LOG_ARCHIVE_FORMAT (else %t_%s_%r.dbf), %r being the resetlogs id.
     */
    private String archivedLogName(long thread, long sequence) throws SQLException {
        Object[] row = query("SELECT (SELECT VALUE FROM V$PARAMETER WHERE NAME = ?), (SELECT VALUE FROM V$PARAMETER WHERE NAME = ?),"
                + " RESETLOGS_TIME FROM V$DATABASE", "log_archive_dest_1", "log_archive_format").get(0);
        String destination = row[0] == null ? Store.instance(sid, "HOME") + "/dbs/arch"
                : ((String) row[0]).replaceFirst("(?i)^LOCATION=", "") + "/";
        String format = row[1] == null ? "%t_%s_%r.dbf" : (String) row[1];
        return destination + format.replace("%t", String.valueOf(thread)).replace("%s", String.valueOf(sequence))
                .replace("%r", String.valueOf(resetlogsId((Timestamp) row[2])));
    }

    /** Oracle's resetlogs id: the resetlogs time in seconds of 31-day months since 1988. */
    private static long resetlogsId(Timestamp time) {
        LocalDateTime t = time.toLocalDateTime();
        return (((((t.getYear() - 1988) * 12L + t.getMonthValue() - 1) * 31 + t.getDayOfMonth() - 1) * 24 + t.getHour()) * 60
                + t.getMinute()) * 60 + t.getSecond();
    }

    private static String scn(long scn) {
        return String.format("0x%04x.%08x", scn >>> 32, scn & 0xffffffffL);
    }

    private static String date(Timestamp time) {
        return time == null ? "" : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(time);
    }

    private static Timestamp time(String text) throws SQLException {
        try {
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss").parse(text).getTime());
        } catch (ParseException e) {
            throw Store.oracleError(1861, "literal does not match format string");
        }
    }

    private List<Log> logs(String where, Object... args) throws SQLException {
        List<Log> logs = new ArrayList<>();
        for (Object[] row : query(LOGS + where, args)) {
            logs.add(new Log(row));
        }
        return logs;
    }

    private List<Object[]> query(String sql, Object... args) throws SQLException {
        return Store.rows(sid, sql, args);
    }

    /** One row of LOGS. */
    private static final class Log {

        final String name;

        final long thread;

        final long sequence;

        final long first;

        final Timestamp firstTime;

        final Long next;

        final Timestamp nextTime;

        final long resetlogs;

        final Timestamp resetlogsTime;

        Log(Object[] row) {
            name = (String) row[0];
            thread = ((Number) row[1]).longValue();
            sequence = ((Number) row[2]).longValue();
            first = ((Number) row[3]).longValue();
            firstTime = (Timestamp) row[4];
            next = row[5] == null ? null : ((Number) row[5]).longValue();
            nextTime = (Timestamp) row[6];
            resetlogs = ((Number) row[7]).longValue();
            resetlogsTime = (Timestamp) row[8];
        }
    }
}
