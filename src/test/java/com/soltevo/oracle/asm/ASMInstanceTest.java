/*
 * Tests LocalASMInstance against the seeded +ASM instance, through a Spring context that every
 * test in the class shares. Each test reads or changes the instance through its query, change and
 * path-matching methods and checks the rows it returns or the SQL text it sends. StandIn.reset
 * runs only once for the class. Tests that change seeded rows (the version, a second cluster
 * member, asm_diskstring) therefore undo the change in a finally block. Tests that send statements
 * compare only the statements added after they started.
 */
package com.soltevo.oracle.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.soltevo.common.util.Utils;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.OratabFilePlatform;

import standin.Store;

/**
 * The SQL jobs of the local ASM instance through the library's context, on the seeded
 * +ASM instance: disk group DATA (group 1) mounted with ORCL's files, FRA dismounted. One OCI
 * connection serves the class.
 */
class ASMInstanceTest {

    /**
     * Built once in start and closed in stop, after the instance's connection has been destroyed.
     */
    private static ClassPathXmlApplicationContext context;

    /**
     * The one LocalASMInstance bean, taken from the context, whose single connection all tests in
     * the class use.
     */
    private static LocalASMInstance instance;

    @BeforeAll
    static void start() throws SQLException {
        // The seed is reset before the context is created, so the instance bean starts against
        // freshly seeded rows.
        StandIn.reset();
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        instance = context.getBean(LocalASMInstance.class);
    }

    @AfterAll
    static void stop() {
        // The shared connection is ended while the context that created the instance is still
        // open; the context is closed only afterwards.
        instance.destroyConnection();
        context.close();
    }

    private static Set<String> paths(List<ASMFileInfo> infos) {
        // Collecting into a set makes the comparisons below ignore order and duplicates.
        return infos.stream().map(i -> i.getASMFile().getAbsolutePath()).collect(Collectors.toSet());
    }

    @Test
    void theLocalInstanceIsTheFirstAsmSidOfOratab() {
        assertTrue(instance.isValid());
        assertEquals("+ASM", instance.getSID());
        assertEquals(StandIn.HOME, instance.getOracleEnvironment().getOracleHome());
        assertEquals(Utils.getLocalHostName(), instance.getHostname());
        assertTrue(instance.isLocal());
    }

    @Test
    void withoutAnAsmSidTheInstanceIsInvalidAndRunsNoSql(@TempDir Path dir) throws IOException {
        // The oratab lists only the ORCL database in SID:HOME:flag form, so there is no ASM SID to
        // pick up.
        Path oratab = Files.write(dir.resolve("oratab"), ("ORCL:" + StandIn.HOME + ":N\n").getBytes());
        try (GenericXmlApplicationContext noAsm = new GenericXmlApplicationContext()) {
            noAsm.load("classpath:oracle-common-standalone-context.xml");
            // Registering oraclePlatform after load and before refresh replaces the platform bean
            // from the XML with one that reads this temporary oratab.
            noAsm.registerBean("oraclePlatform", OraclePlatform.class, () -> new OratabFilePlatform(oratab.toFile()));
            noAsm.refresh();
            LocalASMInstance none = noAsm.getBean(LocalASMInstance.class);
            assertFalse(none.isValid());
            // An invalid instance refuses to query and names the local host in its message.
            OracleException e = assertThrows(OracleException.class, none::queryDiskGroups);
            assertEquals("No ASM instance was detected on host " + Utils.getLocalHostName() + ".", e.getMessage());
        }
    }

    @Test
    void theFileTreeIsReadIntoASnapshot() {
        ASMFileSystemState state = instance.queryFileSystemState();
        // The lookup key is lower case and has a trailing slash, yet it finds the entry; the
        // stored path keeps the case from the instance.
        ASMFileInfo system = state.getASMFileInfo(new ASMFile("+data/orcl/datafile/system.256.1000000001/"));
        assertEquals("+DATA/ORCL/DATAFILE/SYSTEM.256.1000000001", system.getASMFile().getAbsolutePath());
        assertEquals(OracleFileType.DATAFILE, system.getType());
        assertEquals(ASMFileRedundancy.UNPROT, system.getRedundancy());
        assertEquals(1000000001, system.getIncarnation());
        assertEquals(16777218, system.getParentIndex());
        assertFalse(state.isDirectory(system.getASMFile()));
        assertFalse(system.isAlias());
        assertTrue(state.getASMFileInfo(new ASMFile("+DATA/ORCL/users01.dbf")).isAlias());

        ASMFileInfo orcl = state.getASMFileInfo(new ASMFile("+DATA/ORCL"));
        assertTrue(orcl.isDirectory());
        // A directory entry has no file type, and its incarnation reads as 0.
        assertNull(orcl.getType());
        assertEquals(0, orcl.getIncarnation());

        // Both the USERS system file and the alias users01.dbf are returned for compound number (1
        // << 24) + 259, so an alias carries the compound number of the file it names.
        Set<String> users = state.getAllASMFileInfosWithCompoundFileNumber((1L << 24) + 259).stream()
                .map(i -> i.getASMFile().getAbsolutePath()).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("+DATA/ORCL/DATAFILE/USERS.259.1000000005", "+DATA/ORCL/users01.dbf")), users);
        assertEquals(2, state.getAllASMFileInfosWithParentIndex(16777218).size());
        assertTrue(state.getAllASMFileInfosWithParentIndex(1).isEmpty());

        // exists is true for a nested directory entry and for the dismounted FRA group, and false
        // for an unknown group or an unknown path.
        assertTrue(state.exists(new ASMFile("+DATA/ORCL/dne__3_4")));
        assertTrue(state.exists(new ASMFile("+fra")));
        assertFalse(state.exists(new ASMFile("+NONE")));
        assertFalse(state.exists(new ASMFile("+DATA/ORCL/nosuch")));
        // Disk group info in the snapshot is also found by a lower-case name.
        assertEquals(ASMDiskGroupState.MOUNTED, state.getASMDiskGroupInfo("data").getState());
    }

    @Test
    void filesOfADiskGroupAreReadWithAndWithoutATypeFilter() {
        // FRA is dismounted and yields no files, while DATA yields nine entries.
        assertEquals(9, instance.queryFilesByDiskGroup("data").size());
        assertTrue(instance.queryFilesByDiskGroup("fra").isEmpty());
        assertEquals(Collections.singleton("+DATA/ORCL/CONTROLFILE/Current.257.1000000003"),
                paths(instance.queryFilesByDiskGroup("data", Collections.singletonList(OracleFileType.CONTROLFILE))));
        // The alias users01.dbf passes the DATAFILE filter, and the group name matches in either
        // case.
        assertEquals(new HashSet<>(Arrays.asList("+DATA/ORCL/DATAFILE/SYSTEM.256.1000000001", "+DATA/ORCL/DATAFILE/USERS.259.1000000005",
                "+DATA/ORCL/users01.dbf", "+DATA/ORCL/CONTROLFILE/Current.257.1000000003")),
                paths(instance.queryFilesByDiskGroup("DATA", Arrays.asList(OracleFileType.DATAFILE, OracleFileType.CONTROLFILE))));
    }

    @Test
    void onlyTopLevelDneDirectoriesAreFound() {
        // The nested +DATA/ORCL/dne__3_4, which exists, is left out, so only entries directly
        // under the disk group are returned.
        assertEquals(Collections.singleton("+DATA/dne__1_2"), paths(instance.queryDNEDirectories()));
    }

    @Test
    void diskGroupsAreReadOneOrAll() {
        assertEquals(Arrays.asList("DATA", "FRA"),
                instance.queryDiskGroups().stream().map(ASMDiskGroupInfo::getName).sorted().collect(Collectors.toList()));
        ASMDiskGroupInfo data = instance.queryDiskGroup("data");
        assertEquals("DATA", data.getName());
        assertEquals(1, data.getGroupNumber());
        assertEquals(1048576, data.getAllocationUnitSize());
        assertEquals(ASMDiskGroupState.MOUNTED, data.getState());
        assertEquals(ASMDiskGroupState.DISMOUNTED, instance.queryDiskGroup("FRA").getState());
        // An unknown group gives null rather than an exception.
        assertNull(instance.queryDiskGroup("none"));
    }

    @Test
    void votingDisksAreReadByDiskName() {
        // The voting file query returns ASMDiskGroupInfo objects whose name is the disk name, here
        // DATA_0000 in group 1.
        List<ASMDiskGroupInfo> voting = instance.queryDiskGroupVotingFile("data");
        assertEquals(1, voting.size());
        assertEquals("DATA_0000", voting.get(0).getName());
        assertEquals(1, voting.get(0).getGroupNumber());
    }

    @Test
    void advmVolumesAreReadWithNAForNoMountPath() {
        List<ASMVolumeInfo> volumes = instance.queryDiskGroupADVMVolumes("data");
        assertEquals(Arrays.asList("ACFSVOL", "SPAREVOL"), volumes.stream().map(ASMVolumeInfo::getName).sorted().collect(Collectors.toList()));
        ASMVolumeInfo acfs = volumes.stream().filter(v -> v.getName().equals("ACFSVOL")).findFirst().get();
        assertEquals(1024, acfs.getSize());
        assertEquals(1, acfs.getVolumeNumber());
        assertEquals("ENABLED", acfs.getState());
        assertEquals("/dev/asm/acfsvol-123", acfs.getVolumeDevice());
        assertEquals("/u02/acfs", acfs.getMountPath());
        // A volume with no mount path reports the string "N/A" rather than null.
        assertEquals("N/A", volumes.stream().filter(v -> v.getName().equals("SPAREVOL")).findFirst().get().getMountPath());
    }

    @Test
    void before11gR2NoVotingDisksOrVolumesAreQueriedAndExtentsCountOneUnit() throws SQLException {
        // The version row is lowered to 10.2.0.4.0, and the finally block restores 11.2.0.4.0
        // because later tests share the same seeded rows.
        Store.update("+ASM", "UPDATE STANDIN.INSTANCES SET VERSION = '10.2.0.4.0' WHERE SID = '+ASM'");
        try {
            assertFalse(instance.isAbove11gR2());
            assertTrue(instance.queryDiskGroupVotingFile("data").isEmpty());
            assertTrue(instance.queryDiskGroupADVMVolumes("data").isEmpty());
            ASMFileSystemState state = instance.queryFileSystemState();
            List<ASMExtent> extents = instance.queryExtentMap(state.getASMDiskGroupInfo("DATA"),
                    state.getASMFileInfo(new ASMFile("+DATA/ORCL/DATAFILE/SYSTEM.256.1000000001"))).getASMExtents();
            assertEquals(Arrays.asList(1, 1, 1), extents.stream().map(ASMExtent::getAllocationUnitsPerExtent).collect(Collectors.toList()));
        } finally {
            Store.update("+ASM", "UPDATE STANDIN.INSTANCES SET VERSION = '11.2.0.4.0' WHERE SID = '+ASM'");
        }
    }

    @Test
    void disksOfAMountedGroupAreRead() {
        List<ASMDiskInfo> disks = instance.queryDisks(instance.queryDiskGroup("DATA"));
        assertEquals(Arrays.asList("ORCL:DATA1", "ORCL:DATA2"), disks.stream().map(ASMDiskInfo::getPath).sorted().collect(Collectors.toList()));
        // 16777217 is (1 << 24) + 1, of the same form as the compound numbers above, and it finds
        // disk number 1 of DATA; 99 finds nothing and gives null.
        ASMDiskInfo disk = instance.queryDiskByCompoundIndex(16777217);
        assertEquals(1, disk.getDiskNumber());
        assertEquals("DATA_0001", disk.getName());
        assertEquals("ORCL:DATA2", disk.getPath());
        assertEquals(10240, disk.getTotalMB());
        assertEquals(6144, disk.getFreeMB());
        assertEquals("ASM Library - Generic Linux, version 2.0.4 (KABI_V2)", disk.getLibrary());
        assertEquals("NORMAL", disk.getState());
        assertNull(instance.queryDiskByCompoundIndex(99));
    }

    @Test
    void disksOfAGroupNotMountedAreNotQueried() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> instance.queryDisks(instance.queryDiskGroup("FRA")));
        assertEquals("Disk group FRA must be mounted to query its disks, but its state is DISMOUNTED.", e.getMessage());
    }

    @Test
    void clusterMembersAreReadFromTheGlobalViews() throws SQLException {
        // A second instance on node2 and a GV$ASM_DISKGROUP row for DATA only are added, so FRA
        // stays served by the local instance alone.
        Store.update("+ASM", "INSERT INTO STANDIN.INSTANCES(SID, INST_ID, DB_NAME, HOST_NAME, STATUS) VALUES ('+ASM2', 2, '+ASM', 'node2', 'STARTED')");
        Store.update("+ASM", "INSERT INTO GV$ASM_DISKGROUP(INST_ID, NAME, GROUP_NUMBER, TYPE, STATE) VALUES (2, 'DATA', 1, 'EXTERN', 'MOUNTED')");
        try {
            // The local member is expected with host "localhost", as the seeded instance row gives
            // it.
            ASMInstanceInfo local = new ASMInstanceInfo("+ASM", "localhost");
            ASMInstanceInfo other = new ASMInstanceInfo("+ASM2", "node2");
            assertEquals(new HashSet<>(Arrays.asList(local, other)), new HashSet<>(instance.queryActiveInstances()));
            assertEquals(new HashSet<>(Arrays.asList(local, other)), new HashSet<>(instance.queryDGInstances("data")));
            assertEquals(Collections.singletonList(local), instance.queryDGInstances("FRA"));
            // isPartOfRAC stays false even with the second active member present.
            assertFalse(instance.isPartOfRAC());
            assertTrue(instance.isAbove11gR2());
        } finally {
            Store.update("+ASM", "DELETE FROM STANDIN.INSTANCES WHERE SID = '+ASM2'");
            Store.update("+ASM", "DELETE FROM GV$ASM_DISKGROUP WHERE INST_ID = 2");
        }
    }

    @Test
    void diskGroupAndFileChangesAreSent() throws SQLException {
        // The statement log keeps earlier entries, so only those after this index belong to this
        // test.
        int before = StandIn.statements("+ASM").size();
        ASMDiskGroupInfo data = instance.queryDiskGroup("DATA");
        ASMDiskGroupInfo fra = instance.queryDiskGroup("FRA");
        // The snapshot is taken before the changes, so the entries passed to deleteFile come from
        // the state before DATA is dismounted.
        ASMFileSystemState state = instance.queryFileSystemState();
        instance.mountDiskGroup(fra);
        instance.dismountDiskGroup(data);
        instance.dropDiskGroup(fra);
        instance.createDiskGroup("new", ASMDiskGroupRedundancy.EXTERN, new LinkedHashSet<>(Arrays.asList("/dev/sdb1", "/dev/o'dd")));
        instance.setActiveRebalancePower(data, 5);
        instance.setRebalancePowerLimit(3);
        instance.deleteFile(state.getASMFileInfo(new ASMFile("+DATA/ORCL/users01.dbf")));
        instance.deleteFile(state.getASMFileInfo(new ASMFile("+DATA/dne__1_2")));
        instance.makeDirectory(new ASMFile("+data/ORCL/new'dir"));
        List<String> statements = StandIn.statements("+ASM");
        // The expected statements show the translation rules. Group names are upper-cased and
        // double-quoted, EXTERN becomes EXTERNAL REDUNDANCY, and single quotes are doubled inside
        // literals. An alias is dropped as FILE and a directory as DIRECTORY. A new directory
        // keeps the path's case while the group name is upper-cased.
        assertEquals(Arrays.asList("ALTER DISKGROUP \"FRA\" MOUNT", "ALTER DISKGROUP \"DATA\" DISMOUNT",
                "DROP DISKGROUP \"FRA\" INCLUDING CONTENTS", "CREATE DISKGROUP \"NEW\" EXTERNAL REDUNDANCY DISK '/dev/sdb1', '/dev/o''dd'",
                "ALTER DISKGROUP \"DATA\" REBALANCE POWER 5 WAIT", "ALTER SYSTEM SET ASM_POWER_LIMIT = 3 SCOPE = MEMORY",
                "ALTER DISKGROUP \"DATA\" DROP FILE '+DATA/ORCL/users01.dbf'", "ALTER DISKGROUP \"DATA\" DROP DIRECTORY '+DATA/dne__1_2'",
                "ALTER DISKGROUP \"DATA\" ADD DIRECTORY '+data/ORCL/new''dir'"), statements.subList(before, statements.size()));
        // A group name containing a double quote is rejected before any SQL is built.
        assertThrows(IllegalArgumentException.class, () -> instance.createDiskGroup("a\"b", ASMDiskGroupRedundancy.HIGH, Collections.emptySet()));
    }

    @Test
    void aDirectoryIsNotMadeInAMissingDiskGroup() throws SQLException {
        int before = StandIn.statements("+ASM").size();
        // The group is checked first, so a missing group sends no statement, as the unchanged
        // count shows.
        OracleException e = assertThrows(OracleException.class, () -> instance.makeDirectory(new ASMFile("+NONE/x")));
        assertEquals("Cannot create ASM directory +NONE/x: disk group NONE does not exist.", e.getMessage());
        assertEquals(before, StandIn.statements("+ASM").size());
    }

    @Test
    void theExtentMapIsReadInAllocationUnitOrder() {
        ASMFileSystemState state = instance.queryFileSystemState();
        List<ASMExtent> extents = instance.queryExtentMap(state.getASMDiskGroupInfo("DATA"),
                state.getASMFileInfo(new ASMFile("+DATA/ORCL/DATAFILE/SYSTEM.256.1000000001"))).getASMExtents();
        // Extents come back ordered by allocation unit, 12, 40 and 41, even though they lie on
        // disks 1, 0 and 0.
        assertEquals(Arrays.asList(12L, 40L, 41L), extents.stream().map(ASMExtent::getAllocationUnit).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1L, 0L, 0L), extents.stream().map(ASMExtent::getDiskNumber).collect(Collectors.toList()));
        // The first byte is the allocation unit times the group's unit size: 12 × 1048576 =
        // 12582912. The byte count is the unit count times that size, so one unit gives 1048576
        // and four give 4194304.
        assertEquals(12L * 1048576, extents.get(0).getFirstByte());
        assertEquals(1048576, extents.get(0).getByteCount());
        assertEquals(4L * 1048576, extents.get(2).getByteCount());
    }

    @Test
    void withoutADiskStringEveryPathIsDiscoverableOnLinux() {
        // The seeded empty asm_diskstring reads as null, and with no pattern any path is accepted.
        assertNull(instance.getASMDiskString());
        assertTrue(instance.isDiskPathDiscoverable("/dev/sdb1"));
    }

    @Test
    void diskPathsMatchWholeGlobsOfTheDiskString() throws SQLException {
        try {
            // The value is a comma-separated list of globs, and the space after the comma is not
            // part of the second pattern.
            Store.update("+ASM", "UPDATE V$PARAMETER SET VALUE = 'ORCL:*, /dev/raw*' WHERE NAME = 'asm_diskstring'");
            assertTrue(instance.isDiskPathDiscoverable("ORCL:DATA1"));
            // "/dev/raw*" matches across a slash in "/dev/raw/raw1", but it must match from the
            // start, so "/x/dev/raw1" fails.
            assertTrue(instance.isDiskPathDiscoverable("/dev/raw/raw1"));
            assertFalse(instance.isDiskPathDiscoverable("/dev/sdb1"));
            assertFalse(instance.isDiskPathDiscoverable("/x/dev/raw1"));

            Store.update("+ASM", "UPDATE V$PARAMETER SET VALUE = '/dev/raw*, /dev/sd[' WHERE NAME = 'asm_diskstring'");
            // An unparseable glob in the list raises OracleException quoting the whole parameter
            // value, even for a path an earlier glob could decide.
            OracleException e = assertThrows(OracleException.class, () -> instance.isDiskPathDiscoverable("/dev/sdb1"));
            assertEquals("The asm_diskstring parameter /dev/raw*, /dev/sd[ is not a valid file pattern.", e.getMessage());
        } finally {
            Store.update("+ASM", "UPDATE V$PARAMETER SET VALUE = '' WHERE NAME = 'asm_diskstring'");
        }
    }
}
