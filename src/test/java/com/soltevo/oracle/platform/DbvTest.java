/*
 * Runs DbvCommand through the ORCL executor on files written to a temporary directory and reads
 * the outcome with DbvResult. The status comes from dbv's summary output. Zero-filled pages count
 * as Verified and a page with one stray byte counts as Corrupt. A run without a summary gives
 * Unknown, while a DBV code in the output raises OracleException instead of giving a status.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;

class DbvTest {

    private final OracleShellExecutor executor = StandIn.executor("ORCL");

    private DbvResult verify(File file) {
        // Passes the file's length and a block size of 8192, so a 4 * 8192 byte file has 4 pages,
        // matching the summary line "Total Pages Examined : 4".
        return new DbvResult(executor.execute(new DbvCommand(file, file.length(), 8192)));
    }

    @Test
    void aFileIsVerifiedOrFoundCorruptOnlyFromTheSummary(@TempDir Path dir) throws IOException {
        Path good = dir.resolve("good.dbf");
        Files.write(good, new byte[4 * 8192]);
        DbvResult verified = verify(good.toFile());
        assertEquals(DbvStatus.Verified, verified.getDbvStatus());
        assertTrue(verified.getVerifyOutput().contains("Total Pages Examined         : 4"), verified.getVerifyOutput());

        byte[] bad = new byte[4 * 8192];
        // Sets byte 100 of the second page (offset 8292) to 1 and leaves every other byte zero.
        bad[8192 + 100] = 1;
        Path corrupt = dir.resolve("bad.dbf");
        Files.write(corrupt, bad);
        assertEquals(DbvStatus.Corrupt, verify(corrupt.toFile()).getDbvStatus());

        // dbv fails on a directory with no DBV code and prints no summary.
        assertEquals(DbvStatus.Unknown, verify(dir.toFile()).getDbvStatus());
    }

    @Test
    void aDbvCodeIsAnError(@TempDir Path dir) {
        // A missing file makes dbv print DBV-00100, which DbvResult raises as the first error
        // code.
        OracleException e = assertThrows(OracleException.class, () -> verify(dir.resolve("missing.dbf").toFile()));
        assertEquals("DBV-00100", e.getErrorCodes().get(0).getCode());
    }
}
