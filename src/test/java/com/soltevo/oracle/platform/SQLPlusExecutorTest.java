/*
 * Runs SQLPlusExecutor over the ORCL executor. Silent commands turn ORA- and SP2- codes into
 * SQLPlusOracleException, and executeIgnoringErrors drops only the codes it is given. An
 * interactive run streams lines to a ProcessListener, and the tests also cover the version lookup
 * and SQLPlusResult parsing of raw shell output. In the first test the instance moves from down to
 * MOUNTED to SHUTDOWN, so its statements must stay in order.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soltevo.common.execution.ProcessContext;
import com.soltevo.common.execution.ProcessListener;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;

class SQLPlusExecutorTest {

    private final SQLPlusExecutor sqlPlus = new SQLPlusExecutor(StandIn.executor("ORCL"));

    @BeforeEach
    void seed() throws SQLException {
        StandIn.reset();
    }

    /**
     * Adds the statements in the given order. Connecting is left at its default, which the
     * unconnected case turns off.
     */
    private static SQLPlusCommand silent(String... statements) {
        SQLPlusCommand command = new SQLPlusCommand();
        Arrays.stream(statements).forEach(command::addStatement);
        return command;
    }

    @Test
    void statementsRunAndOracleErrorsAreRaisedWithTheirCodes() throws SQLException {
        // After the reset ORCL is down, so the first query fails with ORACLE_NOT_AVAILABLE as its
        // only code.
        SQLPlusOracleException down = assertThrows(SQLPlusOracleException.class,
                () -> sqlPlus.execute(silent("SELECT STATUS FROM V$INSTANCE;")));
        assertEquals(Arrays.asList(OracleErrorCode.ORACLE_NOT_AVAILABLE), down.getErrorCodes());

        // STARTUP MOUNT brings the instance to MOUNTED, where v$parameter can be read. The first
        // stdout line is then the bare value ORCL.
        sqlPlus.execute(silent("STARTUP MOUNT;"));
        assertEquals("MOUNTED", StandIn.status("ORCL"));
        List<String> out = sqlPlus.execute(silent("select value from v$parameter where name = 'db_name';"))
                .getRawShellResult().getStdOut();
        assertEquals("ORCL", out.get(0));
        // Every occurrence of an ignored code is dropped.
        sqlPlus.executeIgnoringErrors(silent("SELECT * FROM NO_SUCH_TABLE;", "SELECT * FROM NO_SUCH_TABLE;"),
                OracleErrorCode.TABLE_OR_VIEW_DOES_NOT_EXIST);

        // SHUTDOWN IMMEDIATE of a mounted database reports ORA-01109, which the caller may ignore.
        sqlPlus.executeIgnoringErrors(silent("SHUTDOWN IMMEDIATE;"), OracleErrorCode.DATABASE_NOT_OPEN);
        assertEquals("SHUTDOWN", StandIn.status("ORCL"));
        // A second SHUTDOWN IMMEDIATE on a down instance reports ORACLE_NOT_AVAILABLE instead of
        // the ignored code, so it still throws with only that code.
        OracleException notIgnored = assertThrows(OracleException.class,
                () -> sqlPlus.executeIgnoringErrors(silent("SHUTDOWN IMMEDIATE;"), OracleErrorCode.DATABASE_NOT_OPEN));
        assertEquals(Arrays.asList(OracleErrorCode.ORACLE_NOT_AVAILABLE), notIgnored.getErrorCodes());

        SQLPlusCommand unconnected = silent("SELECT 1 FROM DUAL;");
        // setConnect(false) runs the statement without logging in, so the SELECT fails with
        // SP2-0640 as its first code.
        unconnected.setConnect(false);
        SQLPlusOracleException sp2 = assertThrows(SQLPlusOracleException.class, () -> sqlPlus.execute(unconnected));
        assertEquals("SP2-0640", sp2.getErrorCodes().get(0).getCode());
    }

    @Test
    void aSqlPlusThatFailsWithoutCodesIsNeverIgnored(@TempDir Path home) throws IOException {
        // This script in home/bin is the sqlplus the executor runs, since PATH starts with
        // home/bin. It prints only to stderr and exits 127, leaves no code for the ignore list to
        // match, and the run must still throw.
        Path sqlplus = Files.createDirectories(home.resolve("bin")).resolve("sqlplus");
        Files.write(sqlplus, "#!/bin/sh\necho 'sqlplus: error while loading shared libraries' >&2\nexit 127\n".getBytes());
        // The assertion stops the test early if the script cannot be made executable, instead of
        // failing later for another reason.
        assertTrue(sqlplus.toFile().setExecutable(true));
        SQLPlusExecutor broken = new SQLPlusExecutor(
                StandIn.PLATFORM.createOracleShellExecutor(new OracleEnvironment(home.toFile(), null, "ORCL", null)));
        assertThrows(OracleException.class,
                () -> broken.executeIgnoringErrors(silent("SHUTDOWN IMMEDIATE;"), OracleErrorCode.DATABASE_NOT_OPEN));
    }

    @Test
    void anInteractiveRunHandsEachLineToTheListenerWhileItRuns() {
        List<String> lines = new CopyOnWriteArrayList<>();
        ProcessListener listener = new ProcessListener() {
            @Override
            public void handleStdOut(ProcessContext context, String line) {
                lines.add(line);
                if (line.equals("ORACLE instance started.")) {
                    // The stream is created with autoflush, so println sends EXIT to sqlplus at
                    // once and the session ends right after the startup line.
                    PrintStream stdin = new PrintStream(context.getProcess().getOutputStream(), true);
                    stdin.println("EXIT");
                }
            }

            @Override
            public void handleStdErr(ProcessContext context, String line) {
                lines.add(line);
            }
        };
        sqlPlus.executeInteractive(silent("STARTUP NOMOUNT;"), listener);
        // Only the startup line reaches the listener, on either stream.
        assertEquals(Arrays.asList("ORACLE instance started."), lines);
    }

    @Test
    void theVersionComesFromTheBannerAndADownInstanceCannotBeQueried() {
        assertEquals("11.2.0.4.0", sqlPlus.getFullVersion());
        // The instance is down after the reset, so querying the version fails, and the message
        // names the SID ORCL.
        OracleException e = assertThrows(OracleException.class, () -> sqlPlus.getVersion(true, true));
        assertTrue(e.getMessage().contains("ORCL"), e.getMessage());
    }

    @Test
    void promptsAreStrippedBeforeErrorLinesAreMatched() {
        // The SQLPlusResult constructor itself throws. The "SQL> " prompt is cut off before
        // matching, so the error line is stored without it and maps to DATABASE_NOT_OPEN.
        SQLPlusOracleException e = assertThrows(SQLPlusOracleException.class, () -> new SQLPlusResult(
                ShellExecutorFactory.createShellExecutor().execute(new ShellCommand("printf", "SQL> ORA-01109: database not open\\nok\\n"))));
        assertEquals(Arrays.asList(OracleErrorCode.DATABASE_NOT_OPEN), e.getErrorCodes());
        assertEquals(Arrays.asList("ORA-01109: database not open"), e.getErrorLines());

        SQLPlusOracleException stderr = assertThrows(SQLPlusOracleException.class, () -> new SQLPlusResult(
                ShellExecutorFactory.createShellExecutor().execute(new ShellCommand("sh", "-c", "echo ORA-01034: x >&2"))));
        // An ORA code printed only on stderr still makes the constructor throw, but adds no error
        // codes, so codes come from stdout lines only.
        assertTrue(stderr.getErrorCodes().isEmpty());
    }
}
