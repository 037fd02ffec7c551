/*
 * Tests ASMFile path parsing and comparison without touching any database. The first test reads
 * the disk group, the inner path, the database name and the form of three kinds of path: fully
 * qualified, alias and bare disk group. The second test pins down equality and hashing: letter
 * case and one trailing slash are ignored, while a second slash or a missing extension makes a
 * different file.
 */
package com.soltevo.oracle.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ASM path names. */
class ASMFileTest {

    @Test
    void pathsAreReadForDiskGroupDatabaseAndForm() {
        // A fully qualified name has a database, a type directory and a NAME.number.incarnation
        // leaf, and the database name is its first inner component.
        ASMFile full = new ASMFile("+DATA/RACDB/DATAFILE/SYSAUX.257.749592365");
        assertTrue(ASMFile.isASMFile(full.getAbsolutePath()));
        assertFalse(ASMFile.isASMFile("/u01/oradata/RACDB/sysaux01.dbf"));
        assertEquals("DATA", full.getDiskGroupName());
        // getDiskGroup returns the bare "+DATA" path, so it compares equal to an ASMFile built
        // from that string.
        assertEquals(new ASMFile("+DATA"), full.getDiskGroup());
        assertEquals("RACDB/DATAFILE/SYSAUX.257.749592365", full.getPathWithinDiskGroup());
        assertTrue(full.isFullyQualified());
        assertFalse(full.isAlias());
        assertFalse(full.isDiskGroup());
        assertTrue(full.isInReferenceForm());
        assertEquals("RACDB", full.extractDatabaseNameFromPath());
        // A fourth numeric part after the incarnation still counts as fully qualified.
        assertTrue(new ASMFile("+DATA/RACDB/DATAFILE/SYSAUX.257.749591007.1").isFullyQualified());

        ASMFile alias = new ASMFile("+FRA/CDB12/spfileCDB12.ora");
        assertTrue(alias.isAlias());
        assertTrue(alias.isInReferenceForm());
        // Only fully qualified paths yield a database name; an alias such as spfileCDB12.ora
        // throws instead of returning its first directory.
        assertThrows(UnsupportedOperationException.class, alias::extractDatabaseNameFromPath);

        ASMFile group = new ASMFile("+data");
        assertTrue(group.isDiskGroup());
        assertFalse(group.isAlias());
        // A bare disk group path is neither an alias nor in reference form, and its name keeps the
        // case it was written in.
        assertFalse(group.isInReferenceForm());
        assertEquals("data", group.getDiskGroupName());
        // The unique key upper-cases the group name and joins the number with an underscore, so
        // "+data" with 256 gives "DATA_256".
        assertEquals("DATA_256", group.getUniqueKey(256));
    }

    @Test
    void namesAreEqualIgnoringCaseAndOneTrailingSlash() {
        // The two-argument constructor joins the parent path and child name with one slash and
        // keeps their case as given.
        ASMFile file = new ASMFile(new ASMFile("+data/orcl"), "users01.dbf");
        assertEquals("+data/orcl/users01.dbf", file.getAbsolutePath());
        assertEquals(new ASMFile("+DATA/ORCL/USERS01.DBF/"), file);
        assertEquals(new ASMFile("+DATA/ORCL/USERS01.DBF/").hashCode(), file.hashCode());
        // Only one trailing slash is dropped before comparing, so "//" leaves a different name.
        assertNotEquals(new ASMFile("+data/orcl/users01.dbf//"), file);
        assertNotEquals(new ASMFile("+data/orcl/users01"), file);
    }
}
