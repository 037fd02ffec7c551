/*
 * Fills a temp file with random bytes to act as a disk, rewrites its disk group name through
 * ASMDiskHeader, and compares the result with the original byte by byte. The tests check that the
 * name field is padded with zeros to 30 bytes and that all 32-bit header words XOR to zero after
 * the write. They also check that updateParity fixes the parity word whatever its old value, and
 * that bad names and absent files fail with the expected messages, leaving the file unchanged.
 */
package com.soltevo.oracle.asm;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rewriting the disk group name in an ASM disk header, on a plain file standing for the disk. */
class ASMDiskHeaderTest {

    @TempDir
    Path dir;

    /**
     * Reads the header as consecutive 32-bit ints; ASM_HEADER_SIZE must be a multiple of 4, or
     * getInt throws BufferUnderflowException on the tail.
     */
    private static int xorOfHeaderWords(byte[] disk, ByteOrder order) {
        ByteBuffer words = ByteBuffer.wrap(disk, 0, ASMDiskHeader.ASM_HEADER_SIZE).order(order);
        int xor = 0;
        while (words.hasRemaining()) {
            xor ^= words.getInt();
        }
        return xor;
    }

    @Test
    void theNameIsWrittenPaddedAndTheHeaderWordsXorToZero() throws IOException {
        byte[] disk = new byte[8192];
        // A fixed seed makes the disk repeatable while its header words start with an arbitrary
        // XOR.
        new Random(1).nextBytes(disk);
        // Puts an old name, DATA with a trailing NUL, at offset 104, where the 30-byte name field
        // asserted below begins.
        System.arraycopy("DATA\0".getBytes(US_ASCII), 0, disk, 104, 5);
        Path file = Files.write(dir.resolve("sdb1"), disk);

        new ASMDiskHeader(file.toFile()).writeDiskGroupName("RECO");

        byte[] written = Files.readAllBytes(file);
        // RECO is four bytes; copyOf pads it with zeros to 30, so any rest of the old name must be
        // cleared.
        assertArrayEquals(Arrays.copyOf("RECO".getBytes(US_ASCII), 30), Arrays.copyOfRange(written, 104, 134));
        // Byte order only permutes the bytes inside each word, so a zero XOR in one order means a
        // zero XOR in the other; both orders are checked.
        assertEquals(0, xorOfHeaderWords(written, ByteOrder.BIG_ENDIAN));
        assertEquals(0, xorOfHeaderWords(written, ByteOrder.LITTLE_ENDIAN));
        // Nothing but the name and the parity word at byte 12 changed.
        System.arraycopy(written, 12, disk, 12, 4);
        System.arraycopy(written, 104, disk, 104, 30);
        assertArrayEquals(disk, written);
    }

    @Test
    void theParityWordMakesTheWordsXorToZeroWhateverItWas() {
        for (int oldParity : new int[] {0x7, 0xCAFE}) {
            // The old parity is the fourth word, at byte 12, and the expected value is the XOR of
            // the other four, so the result cannot depend on oldParity.
            ByteBuffer block = ByteBuffer.allocate(20).putInt(0x1).putInt(0x2).putInt(0x40).putInt(oldParity).putInt(0x8);
            // The puts leave the position at the end, so it is reset to 0 before updateParity gets
            // the block.
            block.position(0);
            ASMDiskHeader.updateParity(block);
            assertEquals(0x1 ^ 0x2 ^ 0x40 ^ 0x8, block.getInt(ASMDiskHeader.PARITY_BYTE_OFFSET));
        }
    }

    @Test
    void namesNotUpperCaseOrLongerThan30AndMissingFilesAreRefused() throws IOException {
        Path file = Files.write(dir.resolve("sdb1"), new byte[4096]);
        ASMDiskHeader header = new ASMDiskHeader(file.toFile());
        assertEquals("The disk group name Reco must be all upper case.",
                assertThrows(IllegalArgumentException.class, () -> header.writeDiskGroupName("Reco")).getMessage());
        assertEquals("The disk group name for " + file + " is longer than 30 characters.",
                assertThrows(IllegalArgumentException.class, () -> header.writeDiskGroupName("R".repeat(31))).getMessage());
        // The refused names left the zero-filled file untouched; 30 characters, the longest name
        // allowed, is then accepted.
        assertArrayEquals(new byte[4096], Files.readAllBytes(file));
        header.writeDiskGroupName("R".repeat(30));

        Path none = dir.resolve("none");
        // A missing file comes out as ASMException with FileNotFoundException as its cause, not as
        // the IOException itself.
        ASMException e = assertThrows(ASMException.class, () -> new ASMDiskHeader(none.toFile()).writeDiskGroupName("RECO"));
        assertTrue(e.getCause() instanceof FileNotFoundException);
        assertEquals("I/O error on ASM disk header of " + none + ": " + none, e.getMessage());
    }
}
