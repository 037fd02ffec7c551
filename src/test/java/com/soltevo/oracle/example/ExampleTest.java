/*
 * Runs Example.main in a new JVM that uses the same java executable and class path, with
 * ORACLE_SID=ORCL set in that process's environment. A child process is used because a running JVM
 * cannot change its own environment variables. The test then checks the exit value, the printed
 * lines and that StandIn records ORCL as OPEN after the child exits.
 */
package com.soltevo.oracle.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import com.soltevo.common.execution.EnvironmentVariable;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.oracle.StandIn;

class ExampleTest {

    @Test
    void theExampleOpensTheTargetDatabaseOfOracleSid() throws SQLException {
        // The reset gives ORCL its seeded status before the example opens it.
        StandIn.reset();
        ShellExecutor executor = ShellExecutorFactory.createShellExecutor();
        executor.setEnvironmentVariable(new EnvironmentVariable("ORACLE_SID", "ORCL"));
        ShellResult result = executor.execute(new ShellCommand(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Example.class.getName()));
        // result.toString() is the failure message, so a failed run shows the child's output.
        assertEquals(0, result.getExitValue(), result.toString());
        String out = String.join("\n", result.getStdOut());
        assertTrue(out.contains("Opened:    OPEN"), out);
        assertTrue(out.contains("Name:      ORCL"), out);
        assertTrue(out.contains("Datafiles: [/u01/oradata/ORCL/system01.dbf, /u01/oradata/ORCL/users01.dbf]"), out);
        // The status the child JVM set is seen from this JVM, so the open took effect outside the
        // child process.
        assertEquals("OPEN", StandIn.status("ORCL"));
    }
}
