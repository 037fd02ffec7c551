/*
 * Lines from standard input are gathered until they form a whole command, which is echoed and then
 * passed to a dispatcher that picks a handler by matching the command's normalized shape. Every
 * handler reaches databases through Store by SID: the target, the catalog, or the host's ASM
 * instance. A RUN block clears the SET NEWNAME map and the restored-files map, and RESTORE and
 * SWITCH DATAFILE ALL share them, so SWITCH only renames what RESTORE put there after a SET
 * NEWNAME. Any error, whether raised directly or through a SQL failure, ends the current command,
 * and the loop then reads the next one.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in for Oracle's rman (Recovery Manager): reads commands from stdin until EXIT, echoes each
 * after an "RMAN> " prompt and runs it on the store. CONNECT TARGET / is the instance of ORACLE_SID;
 * CONNECT CATALOG 'user/pw@alias' logs on through the stand-in driver, the alias resolved in
 * TNS_ADMIN or $ORACLE_HOME/network/admin. Copies are cataloged in STANDIN.COPIES, each identified
 * as Oracle does by its file header: block 1 (of 8192 bytes) holds the file number at byte 52 and
 * the file type at byte 54 (little-endian; 3 datafile, 1 control file); a file on a disk group,
 * which it cannot read, by the rows of the host's running +ASM instance (see asmHeader). RESTORE
 * prints the input and output file names it computes and copies plain files; a new file on a disk
 * group is added to the ASM instance's V$ASM_FILE and V$ASM_ALIAS. RESET DATABASE registers or resets
 * incarnations in the catalog's RC_DATABASE_INCARNATION. Errors are RMAN-/ORA- lines on stdout
 * under RMAN's error banner; nothing goes to stderr.
 */
public final class Rman {

    private static final int BLOCK = 8192;

    private static final int DATAFILE = 3;

    private static final int CONTROLFILE = 1;

    private final PrintStream out = new PrintStream(System.out, true);

    private String target;

    private String catalog;

    /** The RUN block's SET NEWNAME names by file#, and the files it restored to a new name. */
    private final Map<Long, String> newNames = new HashMap<>();

    private final Map<Long, String> restoredTo = new LinkedHashMap<>();

    /** A failed command: the lines RMAN prints under its error banner. */
    private static final class Failure extends Exception {

        private final String[] lines;

        Failure(String... lines) {
            super(lines[0]);
            this.lines = lines;
        }
    }

    private Rman() {
    }

    public static void main(String[] args) throws IOException, SQLException {
        new Rman().run();
    }

    private void run() throws IOException, SQLException {
        out.println();
        out.println("Recovery Manager: Release " + Store.bannerVersion(System.getenv("ORACLE_SID"), System.getenv("ORACLE_HOME"))
                + " - Production on " + new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date()));
        out.println();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<String> lines = new ArrayList<>();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (lines.isEmpty() && line.trim().isEmpty()) {
                continue;
            }
            lines.add(line);
            String text = String.join("\n", lines);
            String word = lines.get(0).trim().split("[\\s;{]+")[0].toUpperCase(Locale.ROOT);
            long open = text.chars().filter(c -> c == '{').count();
            boolean done = word.equals("RUN") ? open > 0 && open == text.chars().filter(c -> c == '}').count()
                    : line.trim().endsWith(";") || word.matches("CONNECT|EXIT|QUIT");
            if (!done) {
                continue;
            }
            for (int i = 0; i < lines.size(); i++) {
                String echo = word.equals("CONNECT") ? lines.get(i).replaceAll("(?i)^\\s*(CONNECT\\s+\\w+).*", "$1 *") : lines.get(i);
                out.println((i == 0 ? "RMAN> " : (i + 1) + "> ") + echo);
            }
            lines.clear();
            if (word.matches("EXIT|QUIT")) {
                out.println();
                out.println("Recovery Manager complete.");
                break;
            }
            statement(word, text);
            out.println();
        }
        out.flush();
        // The exit status is always 0 in this stub, even after an error, unlike RMAN, which exits
        // with a nonzero status when a command has failed.
        System.exit(0);
    }

    /** Runs a command, or each command of a RUN block until one fails; prints the error stack. */
    private void statement(String word, String text) {
        String failed = word;
        try {
            if (word.equals("RUN")) {
                newNames.clear();
                restoredTo.clear();
                for (String command : split(text.substring(text.indexOf('{') + 1, text.lastIndexOf('}')))) {
                    failed = command.trim().split("\\s+")[0];
                    command(command + ";");
                }
            } else {
                command(text);
            }
        } catch (Failure | SQLException e) {
            out.println("RMAN-00571: ===========================================================");
            out.println("RMAN-00569: =============== ERROR MESSAGE STACK FOLLOWS ===============");
            out.println("RMAN-00571: ===========================================================");
            String[] lines = e instanceof Failure ? ((Failure) e).lines : new String[] {e.getMessage()};
            if (!word.equals("CONNECT") && !lines[0].startsWith("RMAN-00558")) {
                out.println("RMAN-03002: failure of " + failed.toLowerCase(Locale.ROOT) + " command at " + today());
            }
            for (String line : lines) {
                out.println(line);
            }
        }
    }

    /** The commands of a RUN block: its text split at each ';' outside quotes. */
    private static List<String> split(String block) {
        List<String> commands = new ArrayList<>();
        StringBuilder command = new StringBuilder();
        boolean quoted = false;
        for (char c : block.toCharArray()) {
            quoted ^= c == '\'';
            if (c == ';' && !quoted) {
                commands.add(command.toString().trim());
                command.setLength(0);
            } else {
                command.append(c);
            }
        }
        return commands;
    }

    private void command(String text) throws Failure, SQLException {
        // The command's shape, its quoted strings as ? and its spacing normalized, picks what runs;
        // the quoted strings are its arguments, in order.
        String shape = text.replaceAll("'[^']*'", "?").replaceAll("\\s*([=,;])\\s*", "$1").replaceAll("\\s+", " ").trim()
                .toUpperCase(Locale.ROOT);
        List<String> args = new ArrayList<>();
        Matcher quoted = Pattern.compile("'([^']*)'").matcher(text);
        while (quoted.find()) {
            args.add(quoted.group(1));
        }
        Matcher m;
        if (shape.startsWith("CONNECT TARGET")) {
            connectTarget();
        } else if (shape.equals("CONNECT CATALOG ?")) {
            connectCatalog(args.get(0));
        } else if ((m = match(shape, "CATALOG (DATAFILECOPY|CONTROLFILECOPY) \\?(,\\?)*( TAG=\\?)?;")).matches()) {
            catalog(m.group(1).startsWith("DATA") ? DATAFILE : CONTROLFILE, m.group(3) == null ? args : args.subList(0, args.size() - 1),
                    m.group(3) == null ? null : args.get(args.size() - 1));
        } else if (match(shape, "CATALOG START WITH \\?( NOPROMPT)?;").matches()) {
            // NOPROMPT is matched but has no effect in this stub: the files are always cataloged
            // without asking, unlike RMAN, which without NOPROMPT asks for YES or NO before
            // cataloging.
            catalogStartWith(args.get(0));
        } else if ((m = match(shape, "CHANGE (DATAFILECOPY|CONTROLFILECOPY) \\?(,\\?)* UNCATALOG;")).matches()) {
            uncatalog(m.group(1).startsWith("DATA") ? DATAFILE : CONTROLFILE, args);
        } else if (match(shape, "SET NEWNAME FOR DATAFILE \\? TO \\?;").matches()) {
            need(true);
            newNames.put(datafile(args.get(0)), args.get(1));
            out.println("executing command: SET NEWNAME");
        } else if (match(shape, "RESTORE DATAFILE \\? FROM TAG=\\?;").matches()) {
            restoreDatafile(args.get(0), args.get(1));
        } else if ((m = match(shape, "RESTORE CONTROLFILE( TO \\?)? FROM \\?;")).matches()) {
            restoreControlfile(m.group(1) == null ? null : args.get(0), args.get(args.size() - 1));
        } else if (match(shape, "SWITCH DATAFILE ALL;").matches()) {
            switchAll();
        } else if ((m = match(shape, "RESET DATABASE( TO INCARNATION (\\d+))?;")).matches()) {
            resetDatabase(m.group(2) == null ? null : Long.valueOf(m.group(2)));
        } else {
            // Any command outside the shapes matched above is reported as a syntax error in this
            // stub, although RMAN accepts those commands, for example BACKUP, LIST or REPORT.
            throw new Failure("RMAN-00558: error encountered while parsing input commands",
                    "RMAN-01009: syntax error: found \"" + shape.split("[ ;]")[0].toLowerCase(Locale.ROOT) + "\"");
        }
    }

    private static Matcher match(String shape, String regex) {
        return Pattern.compile(regex).matcher(shape);
    }

    private void connectTarget() throws Failure {
        target = System.getenv("ORACLE_SID");
        try {
            String status = Store.status(target);
            out.println("SHUTDOWN".equals(status) ? "connected to target database (not started)"
                    : "STARTED".equals(status) ? "connected to target database: " + Store.instance(target, "DB_NAME") + " (not mounted)"
                    : "connected to target database: " + Store.instance(target, "DB_NAME") + " (DBID=" + ((Number) one(target,
                            "SELECT DBID FROM V$DATABASE")).longValue() + ")");
        } catch (SQLException e) {
            target = null;
            throw new Failure("RMAN-04005: error from target database: ", e.getMessage());
        }
    }

    private void connectCatalog(String login) throws Failure {
        String admin = System.getenv("TNS_ADMIN");
        System.setProperty("oracle.net.tns_admin", admin == null || admin.isEmpty()
                ? Paths.get(System.getenv("ORACLE_HOME"), "network", "admin").toString() : admin);
        try (Connection c = new OracleDriver().connect("jdbc:oracle:thin:" + login, new Properties());
                ResultSet rs = c.createStatement().executeQuery("SELECT INSTANCE_NAME FROM V$INSTANCE")) {
            rs.next();
            catalog = rs.getString(1);
        } catch (SQLException e) {
            throw new Failure("RMAN-04004: error from recovery catalog database: " + e.getMessage());
        }
        out.println("connected to recovery catalog database");
    }

    /** The target is up, and mounted when the command needs its control file's datafiles. */
    private void need(boolean mounted) throws Failure, SQLException {
        if (target == null) {
            throw new Failure("RMAN-06171: not connected to target database");
        }
        String status = Store.status(target);
        if ("SHUTDOWN".equals(status)) {
            throw new Failure("RMAN-06403: could not obtain a fully authorized session", "ORA-01034: ORACLE not available");
        }
        if (mounted && "STARTED".equals(status)) {
            throw new Failure("ORA-01507: database not mounted");
        }
    }

    /** The file type and number a copy's header names; null when it is no Oracle file. */
    private int[] header(String path) throws Failure, SQLException {
        if (path.startsWith("+")) {
            return asmHeader(path);
        }
        byte[] header = new byte[BLOCK + 56];
        int read;
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            read = in.readNBytes(header, 0, header.length);
        } catch (IOException e) {
            throw new Failure("ORA-19625: error identifying file " + path, "ORA-27037: unable to obtain file status");
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int type = read < header.length ? 0 : b.getShort(BLOCK + 54);
        return type == DATAFILE || type == CONTROLFILE ? new int[] {type, b.getShort(BLOCK + 52)} : null;
    }

    private static String kind(int type) {
        return type == DATAFILE ? "datafile copy" : "control file copy";
    }

    /** Catalogs a copy, replacing any record of the same file; returns its RECID. */
    private long record(String path, int type, String tag, int fileNumber) throws SQLException {
        Store.update(target, "DELETE FROM STANDIN.COPIES WHERE SID = ? AND PATH = ?", target, path);
        Store.update(target, "INSERT INTO STANDIN.COPIES(SID, PATH, TYPE, TAG, FILE#) VALUES (?, ?, ?, ?, ?)", target, path,
                type == DATAFILE ? "DATAFILE" : "CONTROLFILE", tag, type == DATAFILE ? fileNumber : null);
        return ((Number) one(target, "SELECT MAX(ID) FROM STANDIN.COPIES WHERE SID = ? AND PATH = ?", target, path)).longValue();
    }

    private void catalog(int type, List<String> paths, String tag) throws Failure, SQLException {
        need(type == DATAFILE);
        for (String path : paths) {
            int[] header = header(path);
            if (header == null || header[0] != type) {
                throw new Failure("ORA-19563: " + kind(type) + " header validation failed for file " + path);
            }
            long recid = record(path, type, tag, header[1]);
            out.println("cataloged " + kind(type));
            // The STAMP printed here is the RECID repeated, unlike RMAN, which prints a separate
            // stamp value for each record.
            out.println(kind(type) + " file name=" + path + " RECID=" + recid + " STAMP=" + recid);
        }
    }

    private void catalogStartWith(String prefix) throws Failure, SQLException {
        need(true);
        out.println("searching for all files that match the pattern " + prefix);
        Path base = prefix.endsWith("/") ? Paths.get(prefix) : Paths.get(prefix).getParent();
        List<String> unknown = new ArrayList<>();
        if (base != null && Files.isDirectory(base)) {
            try (Stream<Path> files = Files.walk(base)) {
                for (String path : files.filter(Files::isRegularFile).map(Path::toString).filter(p -> p.startsWith(prefix)).sorted()
                        .collect(Collectors.toList())) {
                    if (one(target, "SELECT ID FROM STANDIN.COPIES WHERE SID = ? AND PATH = ?", target, path) == null) {
                        unknown.add(path);
                    }
                }
            } catch (IOException e) {
                throw new Failure("ORA-19625: error identifying file " + prefix, "ORA-27037: unable to obtain file status");
            }
        }
        if (unknown.isEmpty()) {
            out.println("no files found to be unknown to the database");
            return;
        }
        list("List of Files Unknown to the Database", unknown);
        out.println("cataloging files...");
        List<String> cataloged = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (String path : unknown) {
            int[] header = header(path);
            if (header == null) {
                refused.add(path);
            } else {
                record(path, header[0], null, header[1]);
                cataloged.add(path);
            }
        }
        out.println("cataloging done");
        list("List of Cataloged Files", cataloged);
        if (!refused.isEmpty()) {
            out.println();
            out.println("List of Files Which Where Not Cataloged");
            out.println("=======================================");
            for (String path : refused) {
                out.println("File Name: " + path);
                out.println("  RMAN-07517: Reason: The file header is corrupted");
            }
        }
    }

    private void list(String title, List<String> paths) {
        out.println();
        out.println(title);
        out.println(title.replaceAll(".", "="));
        for (String path : paths) {
            out.println("File Name: " + path);
        }
    }

    /** Looks every copy up first, as RMAN does, and uncatalogs none when one is not cataloged. */
    private void uncatalog(int type, List<String> paths) throws Failure, SQLException {
        need(true);
        List<Object> recids = new ArrayList<>();
        for (String path : paths) {
            Object recid = one(target, "SELECT ID FROM STANDIN.COPIES WHERE SID = ? AND PATH = ? AND TYPE = ?", target, path,
                    type == DATAFILE ? "DATAFILE" : "CONTROLFILE");
            if (recid == null) {
                throw new Failure(type == DATAFILE ? "RMAN-06015: error while looking up datafile copy name: " + path
                        : "RMAN-06090: error while looking up control file copy: " + path);
            }
            recids.add(recid);
        }
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            Object recid = recids.get(i);
            Store.update(target, "DELETE FROM STANDIN.COPIES WHERE ID = ?", recid);
            out.println("uncataloged " + kind(type));
            out.println(kind(type) + " file name=" + path + " RECID=" + recid + " STAMP=" + recid);
        }
        out.println("Uncataloged " + paths.size() + " objects");
    }

    /** The number of the target's datafile of that name. */
    private long datafile(String name) throws Failure, SQLException {
        Object number = one(target, "SELECT FILE# FROM V$DATAFILE WHERE NAME = ?", name);
        if (number == null) {
            throw new Failure("RMAN-06010: error while looking up datafile: " + name);
        }
        return ((Number) number).longValue();
    }

    private void restoreDatafile(String name, String tag) throws Failure, SQLException {
        need(true);
        long number = datafile(name);
        List<Object[]> copies = Store.rows(target, "SELECT ID, PATH FROM STANDIN.COPIES WHERE SID = ? AND TYPE = 'DATAFILE' AND TAG = ?"
                + " AND FILE# = ? ORDER BY ID DESC", target, tag, number);
        if (copies.isEmpty()) {
            throw new Failure("RMAN-06026: some targets not found - aborting restore",
                    "RMAN-06023: no backup or copy of datafile " + number + " found to restore");
        }
        String input = (String) copies.get(0)[1];
        String output = newNames.containsKey(number) ? newNames.get(number) : name;
        if (output.startsWith("+") && !output.contains("/")) {
            output = omf(output, number);
        }
        String file = String.format("%05d", number);
        out.println("Starting restore at " + today());
        out.println("channel ORA_DISK_1: restoring datafile " + file);
        out.println("input datafile copy RECID=" + copies.get(0)[0] + " STAMP=" + copies.get(0)[0] + " file name=" + input);
        out.println("destination for restore of datafile " + file + ": " + output);
        copy(input, output);
        out.println("channel ORA_DISK_1: copied datafile copy of datafile " + file);
        // RECID=0 STAMP=0 is printed for every restored file in this stub, unlike RMAN, which
        // reports the record of the new copy.
        out.println("output file name=" + output + " RECID=0 STAMP=0");
        out.println("Finished restore at " + today());
        if (newNames.containsKey(number)) {
            restoredTo.put(number, output);
        }
    }

    /** The name Oracle gives a new datafile on a disk group: the file made there for its tablespace. */
    private String omf(String diskGroup, long number) throws Failure, SQLException {
        return create(diskGroup, "DATAFILE", (String) one(target, "SELECT T.NAME FROM V$DATAFILE F, V$TABLESPACE T"
                + " WHERE F.FILE# = ? AND T.TS# = F.TS#", number));
    }

    /** The ASM instance the target reaches its disk groups through: a running +ASM SID of its host. */
    private String asm() throws SQLException {
        return (String) one(target, "SELECT SID FROM STANDIN.INSTANCES WHERE SID LIKE '+ASM%' AND STATUS <> 'SHUTDOWN'"
                + " AND HOST_NAME = (SELECT HOST_NAME FROM STANDIN.INSTANCES WHERE SID = ?) ORDER BY SID", target);
    }

    /** The number of a disk group the ASM instance has mounted, or null. */
    private static Object group(String asm, String diskGroup) throws SQLException {
        return asm == null ? null : one(asm, "SELECT GROUP_NUMBER FROM V$ASM_DISKGROUP WHERE UPPER(NAME) = UPPER(?)"
                + " AND STATE = 'MOUNTED'", diskGroup);
    }

    /**
     * An ASM path's disk group and file number, found by walking its names down the alias tree of
     * V$ASM_ALIAS from the group's root ((group << 24) + 0); null when there is no such file.
     */
    private static long[] asmFile(String asm, String path) throws SQLException {
        String[] names = path.substring(1).split("/");
        Object group = group(asm, names[0]);
        if (group == null || names.length < 2) {
            return null;
        }
        long number = ((Number) group).longValue();
        Object[] alias = {number << 24, null};
        for (int i = 1; i < names.length && alias != null; i++) {
            List<Object[]> rows = Store.rows(asm, "SELECT REFERENCE_INDEX, FILE_NUMBER FROM V$ASM_ALIAS WHERE GROUP_NUMBER = ?"
                    + " AND PARENT_INDEX = ? AND UPPER(NAME) = UPPER(?)", number, alias[0], names[i]);
            alias = rows.isEmpty() ? null : rows.get(0);
        }
        return alias == null || one(asm, "SELECT TYPE FROM V$ASM_FILE WHERE GROUP_NUMBER = ? AND FILE_NUMBER = ?", number,
                alias[1]) == null ? null : new long[] {number, ((Number) alias[1]).longValue()};
    }

    /**
     * What an ASM file's header names, from the rows: its type is V$ASM_FILE's, and a datafile's
     * number that of the target's datafile of the tablespace its system name (TS.n.i) was made
     * for, the datafile of that very name first.
     */
    private int[] asmHeader(String path) throws Failure, SQLException {
        // In this stub the header of a file on a disk group is derived from the ASM instance's
        // rows and the file itself is never read, unlike RMAN, which reads the file's header
        // through ASM.
        String asm = asm();
        long[] file = asmFile(asm, path);
        if (file == null) {
            throw new Failure("ORA-19625: error identifying file " + path, "ORA-15012: ASM file '" + path + "' does not exist");
        }
        Object[] row = Store.rows(asm, "SELECT F.TYPE, A.NAME FROM V$ASM_FILE F, V$ASM_ALIAS A WHERE F.GROUP_NUMBER = ? AND F.FILE_NUMBER = ?"
                + " AND A.GROUP_NUMBER = F.GROUP_NUMBER AND A.FILE_NUMBER = F.FILE_NUMBER AND A.SYSTEM_CREATED = 'Y'", file[0], file[1]).get(0);
        if ("CONTROLFILE".equals(row[0])) {
            return new int[] {CONTROLFILE, 0};
        }
        Object number = !"DATAFILE".equals(row[0]) ? null : one(target, "SELECT F.FILE# FROM V$DATAFILE F, V$TABLESPACE T"
                + " WHERE T.TS# = F.TS# AND T.NAME = ? ORDER BY CASE WHEN F.NAME = ? THEN 0 ELSE 1 END, F.FILE#",
                ((String) row[1]).split("\\.")[0], path);
        return number == null ? null : new int[] {DATAFILE, ((Number) number).intValue()};
    }

    /**
     * Makes a new file on a disk group as ASM does, adding it to the ASM instance's rows: the file
     * (V$ASM_FILE, the next number from 256, the incarnation from the time, the group's redundancy)
     * and its system name +DG/DB_UNIQUE_NAME/TYPE/tag.n.incarnation (V$ASM_ALIAS, with any missing
     * directory). Returns that name.
     */
    private String create(String diskGroup, String type, String tag) throws Failure, SQLException {
        String asm = asm();
        Object group = group(asm, diskGroup.substring(1));
        if (group == null) {
            throw new Failure("ORA-15001: diskgroup \"" + diskGroup.substring(1).toUpperCase(Locale.ROOT)
                    + "\" does not exist or is not mounted");
        }
        long number = ((Number) group).longValue();
        StringBuilder name = new StringBuilder("+" + one(asm, "SELECT NAME FROM V$ASM_DISKGROUP WHERE GROUP_NUMBER = ?", number));
        Object index = number << 24;
        for (String directory : new String[] {(String) one(target, "SELECT DB_UNIQUE_NAME FROM V$DATABASE"), type}) {
            Object reference = one(asm, "SELECT REFERENCE_INDEX FROM V$ASM_ALIAS WHERE GROUP_NUMBER = ? AND PARENT_INDEX = ?"
                    + " AND UPPER(NAME) = UPPER(?) AND ALIAS_DIRECTORY = 'Y'", number, index, directory);
            if (reference == null) {
                reference = one(asm, "SELECT COALESCE(MAX(REFERENCE_INDEX), ?) + 1 FROM V$ASM_ALIAS WHERE GROUP_NUMBER = ?"
                        + " AND ALIAS_DIRECTORY = 'Y'", number << 24, number);
                Store.update(asm, "INSERT INTO V$ASM_ALIAS VALUES (?, ?, 4294967295, ?, ?, 'Y', 'Y')", directory, number, index, reference);
            }
            index = reference;
            name.append('/').append(directory);
        }
        long file = ((Number) one(asm, "SELECT GREATEST(COALESCE(MAX(FILE_NUMBER) + 1, 256), 256) FROM V$ASM_FILE"
                + " WHERE GROUP_NUMBER = ?", number)).longValue();
        long incarnation = System.currentTimeMillis() / 1000;
        String alias = tag + "." + file + "." + incarnation;
        Store.update(asm, "INSERT INTO V$ASM_FILE SELECT GROUP_NUMBER, ?, ?, CASE TYPE WHEN 'EXTERN' THEN 'UNPROT' WHEN 'HIGH'"
                + " THEN 'HIGH' ELSE 'MIRROR' END, ? FROM V$ASM_DISKGROUP WHERE GROUP_NUMBER = ?", file, incarnation, type, number);
        Store.update(asm, "INSERT INTO V$ASM_ALIAS VALUES (?, ?, ?, ?, ?, 'N', 'Y')", alias, number, file, index, ((number + 1) << 24) - 1);
        return name.append('/').append(alias).toString();
    }

    /** Copies a file's contents where both are plain files (not on a disk group). */
    private static void copy(String input, String output) throws Failure {
        // In this stub nothing is written when either name is on a disk group, so the new ASM file
        // exists only as rows, unlike RMAN, which writes the contents into ASM.
        if (input.startsWith("+") || output.startsWith("+")) {
            return;
        }
        try {
            Files.copy(Paths.get(input), Paths.get(output), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new Failure("ORA-19504: failed to create file \"" + output + "\"", "ORA-27040: file create error, unable to create file");
        }
    }

    private void switchAll() throws Failure, SQLException {
        need(true);
        for (Map.Entry<Long, String> restored : restoredTo.entrySet()) {
            Store.update(target, "UPDATE V$DATAFILE SET NAME = ? WHERE FILE# = ?", restored.getValue(), restored.getKey());
            out.println("datafile " + restored.getKey() + " switched to datafile copy");
            out.println("input datafile copy RECID=0 STAMP=0 file name=" + restored.getValue());
        }
        restoredTo.clear();
    }

    /** Restores a control file copy to the name given, else to the control_files parameter's names. */
    private void restoreControlfile(String to, String from) throws Failure, SQLException {
        need(false);
        if (to == null && !"STARTED".equals(Store.status(target))) {
            throw new Failure("RMAN-06496: must use the TO clause when the database is mounted or open");
        }
        int[] header = header(from);
        if (header == null || header[0] != CONTROLFILE) {
            throw new Failure("ORA-19563: control file copy header validation failed for file " + from);
        }
        String[] outputs = to != null ? new String[] {to}
                : ((String) one(target, "SELECT VALUE FROM V$PARAMETER WHERE NAME = 'control_files'")).trim().split("\\s*,\\s*");
        out.println("Starting restore at " + today());
        for (int i = 0; i < outputs.length; i++) {
            // On a disk group, a name that is no ASM file yet becomes a new file ASM names.
            if (outputs[i].startsWith("+") && asmFile(asm(), outputs[i]) == null) {
                outputs[i] = create(outputs[i].split("/")[0], "CONTROLFILE", "Current");
            }
            copy(from, outputs[i]);
        }
        out.println("channel ORA_DISK_1: copied control file copy");
        for (String output : outputs) {
            out.println("output file name=" + output);
        }
        out.println("Finished restore at " + today());
    }

    /**
     * RESET DATABASE registers the target's incarnation (its resetlogs change# and time) as the
     * catalog's current one; TO INCARNATION makes a registered one current.
     */
    private void resetDatabase(Long incarnation) throws Failure, SQLException {
        need(true);
        if (catalog == null) {
            throw new Failure("RMAN-06002: command not allowed when not connected to a recovery catalog");
        }
        Object dbKey = one(catalog, "SELECT DB_KEY FROM RC_DATABASE WHERE DBID = ?", one(target, "SELECT DBID FROM V$DATABASE"));
        if (dbKey == null) {
            throw new Failure("RMAN-06004: ORACLE error from recovery catalog database: RMAN-20001: target database not found in recovery catalog");
        }
        boolean registered = incarnation == null;
        if (!registered) {
            if (one(catalog, "SELECT DBINC_KEY FROM RC_DATABASE_INCARNATION WHERE DB_KEY = ? AND DBINC_KEY = ?", dbKey, incarnation) == null) {
                throw new Failure("RMAN-20003: target database incarnation not found in recovery catalog");
            }
        } else {
            Object[] resetlogs = Store.rows(target, "SELECT RESETLOGS_CHANGE#, RESETLOGS_TIME FROM V$DATABASE").get(0);
            if (one(catalog, "SELECT DBINC_KEY FROM RC_DATABASE_INCARNATION WHERE DB_KEY = ? AND RESETLOGS_CHANGE# = ?"
                    + " AND RESETLOGS_TIME = ?", dbKey, resetlogs[0], resetlogs[1]) != null) {
                throw new Failure("RMAN-20009: database incarnation already registered");
            }
            incarnation = ((Number) one(catalog, "SELECT COALESCE(MAX(DBINC_KEY), 0) + 1 FROM RC_DATABASE_INCARNATION")).longValue();
            Store.update(catalog, "INSERT INTO RC_DATABASE_INCARNATION VALUES (?, ?, ?, ?, 'PARENT')", incarnation, dbKey,
                    resetlogs[0], resetlogs[1]);
        }
        Store.update(catalog, "UPDATE RC_DATABASE_INCARNATION SET STATUS = CASE DBINC_KEY WHEN ? THEN 'CURRENT' ELSE 'PARENT' END"
                + " WHERE DB_KEY = ?", incarnation, dbKey);
        out.println(registered ? "new incarnation of database registered in recovery catalog"
                : "database reset to incarnation " + incarnation);
    }

    private static Object one(String sid, String sql, Object... args) throws SQLException {
        List<Object[]> rows = Store.rows(sid, sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static String today() {
        return new SimpleDateFormat("dd-MMM-yy", Locale.US).format(new Date()).toUpperCase(Locale.ROOT);
    }
}
