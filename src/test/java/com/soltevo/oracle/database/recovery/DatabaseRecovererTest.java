/*
 * Tests DatabaseRecoverer.recover on a mounted ORCL with several redo sources (MANUAL, AUTOMATIC,
 * a manually supplied list and the dump-file source) and several recovery points (earliest
 * consistent, complete, SCN and date), along with RedoLogDumpFile parsing. Before each test,
 * restore seeds StandIn, points the log names under the temporary directory, creates every file
 * and creates the database. Tests delete and re-create archived files to make logs go missing,
 * then read state() to see how far recovery got. recover returns false when the point is not
 * reached and throws OracleException when Oracle reports an error.
 */
package com.soltevo.oracle.database.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.database.OracleDatabaseFactory;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.platform.OracleErrorCode;

import standin.Store;

/**
 * Recovery of the mounted ORCL through the library's context. The seed's redo (archived
 * sequences 1-3 from change 1000, online 3 and 4, 4 current from 4000) and the archive destination
 * are moved under a temporary directory where its files exist, and the datafiles are restored to
 * need change 1500.
 */
class DatabaseRecovererTest {

    /**
     * The context and recoverer are shared by all tests; each test gets its own database in
     * restore.
     */
    static ClassPathXmlApplicationContext context;

    static DatabaseRecoverer recoverer;

    /**
     * JUnit gives each test a new directory, so a file one test deletes exists again in the next.
     */
    @TempDir
    Path dir;

    OracleDatabase database;

    @BeforeAll
    static void start() {
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        recoverer = context.getBean(DatabaseRecoverer.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void restore() throws SQLException, IOException {
        StandIn.reset();
        // Recovery runs on a mounted database, so ORCL is moved from its seeded status to MOUNTED.
        StandIn.setStatus("ORCL", "MOUNTED");
        // Each statement binds dir as its only parameter; for example, the seed's
        // /u01/oradata/ORCL/redo01.log becomes dir + /oradata/ORCL/redo01.log, which is what
        // path("/oradata/ORCL/redo01.log") gives.
        for (String sql : Arrays.asList("UPDATE V$LOGFILE SET MEMBER = REPLACE(MEMBER, '/u01', ?)",
                "UPDATE V$ARCHIVED_LOG SET NAME = REPLACE(NAME, '/u01', ?)",
                "INSERT INTO V$PARAMETER VALUES ('log_archive_dest_1', 'LOCATION=' || ? || '/arch/ORCL'), ('log_archive_format', '%t_%s_%r.arc')")) {
            Store.update("ORCL", sql, dir.toString());
        }
        // Each online member and archived log gets an empty file under dir, so checks that a log
        // exists find it until a test deletes it.
        for (String file : Store.run("ORCL", "SELECT MEMBER FROM V$LOGFILE UNION ALL SELECT NAME FROM V$ARCHIVED_LOG")) {
            Files.createDirectories(Paths.get(file).getParent());
            Files.createFile(Paths.get(file));
        }
        // Datafiles 1 and 4 each give one row, which is why state() lists two change and time
        // lines before the RESETLOGS line.
        Store.update("ORCL", "INSERT INTO V$RECOVER_FILE VALUES (1, 1500, TIMESTAMP '2024-01-02 00:30:00'), (4, 1500, TIMESTAMP '2024-01-02 00:30:00')");
        database = context.getBean(OracleDatabaseFactory.class).createOracleDatabase("ORCL", null,
                new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true));
    }

    @AfterEach
    void destroy() {
        database.destroyAllConnections();
    }

    private String path(String file) {
        // The file argument starts with '/', so it is appended straight onto dir.
        return dir + file;
    }

    private static String archived(int sequence) {
        // Built by the log_archive_format set in restore: thread 1, the sequence, then a fixed %r
        // part, e.g. archived(2) is /arch/ORCL/1_2_1157068800.arc.
        return "/arch/ORCL/1_" + sequence + "_1157068800.arc";
    }

    private boolean recover(RedoLogDefinition logs, RecoveryPoint point) {
        // Every recover call here uses the normal controlfile; the backup controlfile is used only
        // in the manually supplied test.
        return recoverer.recover(database, new RecoveryTarget(logs, point, RecoveryTarget.UsingClause.USING_NORMAL_CONTROLFILE));
    }

    /** The change and time the datafiles need, and whether the database must open with RESETLOGS. */
    private static List<String> state() throws SQLException {
        // V$RECOVER_FILE rows come first and OPEN_RESETLOGS comes last, so a recovery that leaves
        // no file to recover gives just one element, e.g. [REQUIRED].
        return Store.run("ORCL", "SELECT CAST(CHANGE# AS BIGINT) || ' ' || TIME FROM V$RECOVER_FILE UNION ALL SELECT OPEN_RESETLOGS FROM V$DATABASE");
    }

    @Test
    void theEarliestConsistentPointIsReachedByCancellingAtOnce() throws SQLException {
        // No redo is applied: both files still need 1500, and the database must still open with
        // RESETLOGS.
        assertTrue(recover(RedoLogDefinition.MANUAL, RecoveryPoint.EARLIEST_CONSISTENT_RECOVERY_POINT));
        assertEquals(Arrays.asList("1500 2024-01-02 00:30:00", "1500 2024-01-02 00:30:00", "REQUIRED"), state());
    }

    @Test
    void withNothingToRecoverEvenTheCompletePointIsReached() throws SQLException {
        // With no file needing recovery, even the complete point is reached, and OPEN_RESETLOGS is
        // NOT ALLOWED.
        Store.update("ORCL", "DELETE FROM V$RECOVER_FILE");
        assertTrue(recover(RedoLogDefinition.MANUAL, RecoveryPoint.COMPLETE_RECOVERY_POINT));
        assertEquals(Arrays.asList("NOT ALLOWED"), state());
    }

    @Test
    void completeRecoveryFailsWhereAnArchivedLogIsLostAndOnceItIsBackAppliesTheRedoToItsEnd() throws IOException, SQLException {
        Path second = Paths.get(path(archived(2)));
        // Recovery starts in sequence 1 (changes 1000 to 2000), so once sequence 2 is gone it
        // stops at 2000 and returns false.
        Files.delete(second);
        assertFalse(recover(RedoLogDefinition.MANUAL, RecoveryPoint.COMPLETE_RECOVERY_POINT));
        assertEquals(Arrays.asList("2000 2024-01-02 01:00:00", "2000 2024-01-02 01:00:00", "REQUIRED"), state());

        // AUTOMATIC applies the archived logs itself and asks, after ORA-00308, only for the current log.
        Files.createFile(second);
        assertTrue(recover(RedoLogDefinition.AUTOMATIC, RecoveryPoint.COMPLETE_RECOVERY_POINT));
        // The V$RECOVER_FILE rows are gone, so only the RESETLOGS line remains.
        assertEquals(Arrays.asList("REQUIRED"), state());
    }

    @Test
    void recoveryToAnScnStopsThereAndLaterFallsShortOfAPointPastALostLog() throws IOException, SQLException {
        // Change 2500 lies inside sequence 2 (2000 to 3000), so recovery stops within it.
        assertTrue(recover(RedoLogDefinition.MANUAL, new SCNRecoveryPoint(2500)));
        assertEquals(Arrays.asList("2500 2024-01-02 02:00:00", "2500 2024-01-02 02:00:00", "REQUIRED"), state());

        Files.delete(Paths.get(path(archived(2))));
        // The files now need 2500, which is still in sequence 2, so with that log gone the point
        // 3500 cannot be reached.
        assertFalse(recover(RedoLogDefinition.MANUAL, new SCNRecoveryPoint(3500)));
    }

    @Test
    void recoveryToADateStopsInsideTheLogOfThatTimeOnceItsLogsAreThere() throws IOException, SQLException {
        Path first = Paths.get(path(archived(1)));
        // Sequence 1 holds the change 1500 the files need, so without it recovery cannot even
        // start.
        Files.delete(first);
        DateRecoveryPoint point = new DateRecoveryPoint(Timestamp.valueOf("2024-01-02 03:30:00"));
        assertFalse(recover(RedoLogDefinition.MANUAL, point));

        Files.createFile(first);
        assertTrue(recover(RedoLogDefinition.MANUAL, point));
        // The state shows the files stopped at change 4000, where the current log begins, with the
        // target time.
        assertEquals(Arrays.asList("4000 2024-01-02 03:30:00", "4000 2024-01-02 03:30:00", "REQUIRED"), state());
    }

    @Test
    void manuallySuppliedLogsAreFedAndAWrongOneEndsRecoveryWithOraclesError() throws SQLException {
        ManuallySuppliedRedoLogSource wrong = new ManuallySuppliedRedoLogSource();
        // This log is sequence 3 but is declared with the range 1000 to 2000 that the files need,
        // so Oracle rejects it and recovery ends with an exception, not false.
        wrong.addRedoLog(path(archived(3)), 1, 1000, 2000);
        RecoveryTarget complete = new RecoveryTarget(RedoLogDefinition.MANUAL, RecoveryPoint.COMPLETE_RECOVERY_POINT,
                RecoveryTarget.UsingClause.USING_BACKUP_CONTROLFILE);
        OracleException e = assertThrows(OracleException.class, () -> recoverer.recover(database, complete, wrong));
        assertTrue(e.getErrorCodes().contains(OracleErrorCode.ARCHIVED_LOG_OUT_OF_SEQUENCE), e.getMessage());

        // These four logs form an unbroken chain from 1000; the current log has Long.MAX_VALUE as
        // its end, which leaves it open.
        ManuallySuppliedRedoLogSource logs = new ManuallySuppliedRedoLogSource();
        logs.addRedoLog(path(archived(1)), 1, 1000, 2000);
        logs.addRedoLog(path(archived(2)), 1, 2000, 3000);
        logs.addRedoLog(path("/oradata/ORCL/redo01.log"), 1, 3000, 4000);
        logs.addRedoLog(path("/oradata/ORCL/redo02.log"), 1, 4000, Long.MAX_VALUE);
        assertTrue(recoverer.recover(database, complete, logs));
        // A backup controlfile leaves the database to open with RESETLOGS.
        assertEquals(Arrays.asList("REQUIRED"), state());
    }

    @Test
    void theDumpSourceSatisfiesRequestsFromOnlineLogsAndTriesOnlyFittingArchivedOnes() throws IOException, SQLException {
        // A member holding no redo (ORA-00339) is left out.
        Store.update("ORCL", "INSERT INTO V$LOGFILE VALUES (3, ?)", path("/oradata/ORCL/redo03.log"));
        // Member 3 is listed in V$LOGFILE but its file is empty.
        Files.createFile(Paths.get(path("/oradata/ORCL/redo03.log")));
        DumpFileSuppliedRedoLogSource source = new DumpFileSuppliedRedoLogSource(database, context.getBean(LocalASMInstance.class));
        // Requests are thread and change: 3000 and 3999 fall within redo01 (3000 to 4000), 99999
        // falls in the open-ended current redo02, 2999 predates the online logs, and thread 2 has
        // no online log.
        assertEquals(path("/oradata/ORCL/redo01.log"), source.satisfy(new RedoLogRequest(1, 3000)));
        assertEquals(path("/oradata/ORCL/redo01.log"), source.satisfy(new RedoLogRequest(1, 3999)));
        assertEquals(path("/oradata/ORCL/redo02.log"), source.satisfy(new RedoLogRequest(1, 99999)));
        assertNull(source.satisfy(new RedoLogRequest(1, 2999)));
        assertNull(source.satisfy(new RedoLogRequest(2, 3500)));

        RedoLogRequest request = new RedoLogRequest(1, 2500);
        // Change 2500 fits sequence 2 (2000 to 3000) but not sequence 1, and a file that does not
        // exist is never tried.
        assertTrue(source.shouldTry(path(archived(2)), request));
        assertFalse(source.shouldTry(path(archived(1)), request));
        assertFalse(source.shouldTry(path("/arch/ORCL/missing.arc"), request));
        // Once its RESETLOGS_CHANGE# differs from the rest, sequence 2 no longer fits the request.
        Store.update("ORCL", "UPDATE V$ARCHIVED_LOG SET RESETLOGS_CHANGE# = 7 WHERE SEQUENCE# = 2");
        assertFalse(source.shouldTry(path(archived(2)), request));
    }

    @Test
    void aDumpIsReadFromTheLastSectionOfItsFileWithAllFsForNoScn() throws IOException {
        // The dump has three sections, and a.log appears twice; the parser keeps the last a.log
        // section, so the b.log section and the first a.log section do not count.
        String dump = "DUMP OF REDO FROM FILE '/redo/a.log'\n Low scn: 0x0000.00000001 01/01/2024 00:00:00\n"
                + "DUMP OF REDO FROM FILE '/redo/b.log'\n Low scn: 0x0000.00000002 01/01/2024 00:00:00\n"
                + "DUMP OF REDO FROM FILE '/redo/a.log'\n Low  scn: 0x0000.0002345f (144479) 01/01/2024 00:00:00\n"
                + " Next scn: 0xffff.ffffffff 01/01/1988 00:00:00\n resetlogs count: 0x1 scn: 0x0000.00000007 (7)\n"
                + "  thread: 2 nab: 0x2 seq: 0x5\nNext scn: 0x0000.00000009 01/01/2024 00:00:00\n";
        RedoLogDumpFile a = RedoLogDumpFile.parse("/redo/a.log", new StringReader(dump));
        // The low SCN is the value in parentheses on the last section's Low scn line.
        assertEquals(Long.valueOf(144479), a.getLowScn());
        // The last line lacks the leading space, so it is no Next scn line.
        assertNull(a.getNextScn());
        // The resetlogs SCN and the thread come from the last section's resetlogs and thread
        // lines.
        assertEquals(Long.valueOf(7), a.getResetLogsScn());
        assertEquals(Long.valueOf(2), a.getRedoThread());
        // A file that has no section in the dump parses to null.
        assertNull(RedoLogDumpFile.parse("/redo/c.log", new StringReader(dump)));
    }
}
