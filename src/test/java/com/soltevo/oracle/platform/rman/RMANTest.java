/*
 * Runs the library's RMAN jobs, and its ASM file copy through RMAN, against the StandIn tool and
 * its Store, which keeps each instance's status and tables. The Spring context is built once for
 * the class, and the RMANFactory and LocalASMInstance come from it; start also writes a
 * tnsnames.ora alias for the catalog database. Before each test, seed resets the Store, moves
 * ORCL's datafile names into the test's temporary folder, and builds a fresh OracleDatabase, local
 * instance and RMAN. Tests set instance status through StandIn.setStatus, write copy files with
 * the copy helper, call catalog, uncatalog, copy and restore, and check the outcome by querying
 * the Store's tables directly.
 */
package com.soltevo.oracle.platform.rman;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileCopyRequest;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.common.IllegalOracleStateException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.database.LocalOracleDatabaseInstance;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.database.OracleDatabaseFactory;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.database.ResetlogsOption;
import com.soltevo.oracle.jdbc.TNSNameJDBCDescriptor;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.platform.OracleErrorCode;

import standin.Store;

/**
 * The RMAN jobs and the ASM file copy through RMAN, through the library's context,
 * against the stand-in rman and the seeded +ASM instance.
 */
class RMANTest {

    /**
     * Holds the RCAT alias that catalog() names. The file exists only between start and stop, so
     * all tests share it.
     */
    private static final Path TNSNAMES = StandIn.HOME.toPath().resolve("network/admin/tnsnames.ora");

    /** Datafile 4's name and a control_files name on DATA, of which ASM holds no file. */
    private static final String LOST_USERS = "+DATA/ORCL/DATAFILE/USERS.258.1000000004";

    private static final String LOST_CONTROL = "+DATA/ORCL/CONTROLFILE/Current.258.1000000004";

    /**
     * Shared by all tests: it is built in start and closed in stop, so its beans outlive each
     * test's database.
     */
    private static ClassPathXmlApplicationContext context;

    private static RMANFactory factory;

    private static LocalASMInstance asm;

    /**
     * JUnit gives each test a new empty folder; seed points the datafile names here and copy
     * writes here, so no files cross between tests.
     */
    @TempDir
    Path dir;

    private OracleDatabase database;

    private LocalOracleDatabaseInstance local;

    /**
     * Has no recovery catalog. Tests that need a catalog build their own RMAN with factory and
     * catalog().
     */
    private RMAN rman;

    @BeforeAll
    static void start() throws IOException {
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        factory = context.getBean(RMANFactory.class);
        asm = context.getBean(LocalASMInstance.class);
        // The network/admin folder may be missing under the home, so it is created before the file
        // is written.
        Files.createDirectories(TNSNAMES.getParent());
        // One alias, RCAT, whose descriptor names SID CATDB on localhost:1521.
        // OracleDriver.tnsEntry takes the text before '=' as the alias and the balanced
        // parentheses after it as the descriptor.
        Files.write(TNSNAMES, ("RCAT =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521))\n"
                + "    (CONNECT_DATA = (SID = CATDB))\n  )\n").getBytes());
    }

    @AfterAll
    static void stop() throws IOException {
        // asm is shared across tests, so its connection is closed once, here, before the context
        // that made it.
        asm.destroyConnection();
        context.close();
        Files.delete(TNSNAMES);
    }

    @BeforeEach
    void seed() throws SQLException {
        // Resets the Store first, so each test starts from the seeded rows and statuses whatever
        // earlier tests changed.
        StandIn.reset();
        // The datafiles live in the test's folder, where a restore writes them.
        Store.update("ORCL", "UPDATE V$DATAFILE SET NAME = REPLACE(NAME, '/u01/oradata/ORCL', ?)", dir.toString());
        // The thin descriptor goes through the Store's listener on localhost:1521 and its
        // SYSTEM/manager user check; a wrong password gives ORA-01017.
        database = context.getBean(OracleDatabaseFactory.class).createOracleDatabase("ORCL", null,
                new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true));
        local = database.getLocalInstance();
        rman = factory.createRMAN(local.getOracleEnvironment());
    }

    @AfterEach
    void destroy() {
        // seed made this database for one test only, so its connections are dropped after each
        // test rather than in stop.
        database.destroyAllConnections();
    }

    /**
     * A copy as Oracle writes one: block 1 (of 8192 bytes) names the file number at byte 52 and
     * the file type at byte 54 (3 datafile, 1 control file).
     */
    private Path copy(String name, int type, int fileNumber) throws IOException {
        // Two zeroed blocks of 8192 bytes, little-endian. For example, copy("users.bkp", 3, 4)
        // puts 4 at byte 8244 and 3 at byte 8246.
        ByteBuffer file = ByteBuffer.allocate(2 * 8192).order(ByteOrder.LITTLE_ENDIAN);
        file.putShort(8192 + 52, (short) fileNumber).putShort(8192 + 54, (short) type);
        // Creates the parent folders, so nested names such as "backup/users.bkp" work.
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.write(dir.resolve(name), file.array());
    }

    private static RMANCatalogable datafile(Path path) {
        // The type chosen here decides how far catalog raises the instance (see
        // copiesAreCatalogedWithTheInstanceRaisedToTheStateEachTypeNeeds).
        return new RMANCatalogableString(path.toString(), OracleFileType.DATAFILE);
    }

    private static RMANCatalogable controlfile(Path path) {
        return new RMANCatalogableString(path.toString(), OracleFileType.CONTROLFILE);
    }

    private static Set<RMANCatalogable> set(RMANCatalogable... files) {
        // A LinkedHashSet iterates in insertion order, so the files come out in argument order.
        return new LinkedHashSet<>(Arrays.asList(files));
    }

    /** The target's cataloged copies: path, type, tag and datafile number. */
    private static List<String> copies() throws SQLException {
        // Each row is one string of its columns joined by spaces, as the expected values show. An
        // untagged control file copy with no file number reads "path CONTROLFILE  ".
        return Store.run("ORCL", "SELECT PATH, TYPE, TAG, FILE# FROM STANDIN.COPIES ORDER BY ID");
    }

    private static List<String> catalogCurrentIncarnation() throws SQLException {
        // Keeps only the CURRENT row, so a result such as "3 1" gives the current incarnation's
        // key and its resetlogs change.
        return Store.run("CATDB", "SELECT DBINC_KEY, RESETLOGS_CHANGE# FROM RC_DATABASE_INCARNATION WHERE STATUS = 'CURRENT'");
    }

    private static List<String> codes(RMANException e) {
        // Keeps the codes in the exception's order, as strings such as "RMAN-03002", so tests can
        // compare whole sequences or slices.
        return e.getErrorCodes().stream().map(OracleErrorCode::getCode).collect(Collectors.toList());
    }

    /** Mounts the target and catalogs copies of its datafiles 1 (system.bkp) and 4 (users.bkp, returned) as T1. */
    private Path catalogSystemAndUsersCopies() throws Exception {
        // The target is mounted first, so cataloging the datafile copies needs no state change.
        StandIn.setStatus("ORCL", "MOUNTED");
        Path users = copy("users.bkp", 3, 4);
        // system.bkp is not returned; callers rebuild its path with dir.resolve("system.bkp").
        rman.catalog(local, set(datafile(copy("system.bkp", 3, 1)), datafile(users)), "T1");
        return users;
    }

    private TNSNameJDBCDescriptor catalog() {
        return new TNSNameJDBCDescriptor(local.getOracleEnvironment(), "RCAT", "RMAN", "rman");
    }

    @Test
    void statementsRunAndRmanAndOracleErrorsAreRaisedWithTheirCodes() throws Exception {
        // Runs raw statements through an executor over ORCL's Store, so the RMAN output and error
        // stacks are seen without the RMAN class in between.
        RMANExecutor executor = new RMANExecutor(StandIn.executor("ORCL"));
        Path users = copy("users.bkp", 3, 4);
        // No status has been set yet, so ORCL is not available: the expected stack is RMAN's lines
        // followed by ORA-01034.
        RMANException down = assertThrows(RMANException.class,
                () -> executor.execute(new RMANCommand("CATALOG DATAFILECOPY '" + users + "';")));
        assertEquals(Arrays.asList("RMAN-00571", "RMAN-00569", "RMAN-00571", "RMAN-03002", "RMAN-06403", "ORA-01034"), codes(down));

        StandIn.setStatus("ORCL", "MOUNTED");
        // The statement spans several lines and carries a TAG. The Store records T1 and file
        // number 4, read from the copy's header at byte 8244.
        RMANResult result = executor.execute(new RMANCommand("CATALOG DATAFILECOPY\n'" + users + "'\nTAG='T1';"));
        assertTrue(result.getRawShellResult().getStdOut().contains("RMAN> CATALOG DATAFILECOPY"), result.toString());
        assertEquals(Arrays.asList(users + " DATAFILE T1 4"), copies());

        RMANException missing = assertThrows(RMANException.class,
                () -> executor.execute(new RMANCommand("CATALOG DATAFILECOPY '" + dir.resolve("none.dbf") + "';")));
        // Only entries 4 and 5 are checked, the ORA codes that follow the same four RMAN lines as
        // the stack above.
        assertEquals(Arrays.asList("ORA-19625", "ORA-27037"), codes(missing).subList(4, 6));
    }

    @Test
    void copiesAreCatalogedWithTheInstanceRaisedToTheStateEachTypeNeeds() throws Exception {
        Path users = copy("users.bkp", 3, 4);
        // No status is set first; catalog itself brings the instance to MOUNTED for a datafile
        // copy.
        rman.catalog(local, set(datafile(users)), "T1");
        assertEquals("MOUNTED", StandIn.status("ORCL"));

        StandIn.setStatus("ORCL", "SHUTDOWN");
        Path control = copy("control.bkp", 1, 0);
        // Starting from SHUTDOWN, a control file copy needs only STARTED, so the instance is not
        // mounted.
        rman.catalog(local, set(controlfile(control)), "T2");
        assertEquals("STARTED", StandIn.status("ORCL"));
        // The control file row has an empty tag and an empty file number, so its string ends in
        // two spaces.
        assertEquals(Arrays.asList(users + " DATAFILE T1 4", control + " CONTROLFILE  "), copies());

        // An ARCHIVELOG catalogable is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> rman.catalog(local, set(new RMANCatalogableString("/arch/1_1.arc", OracleFileType.ARCHIVELOG)), "T3"));
    }

    @Test
    void uncataloguingSkipsTheFileRmanFailsOnAndRetriesTheOthers() throws Exception {
        Path system = dir.resolve("system.bkp");
        Path users = catalogSystemAndUsersCopies();
        // RMAN fails on the uncataloged file and uncatalogs none; system and users are retried.
        rman.uncatalog(set(datafile(system), datafile(dir.resolve("never.bkp")), datafile(users)));
        assertEquals(Collections.emptyList(), copies());

        StandIn.setStatus("ORCL", "SHUTDOWN");
        // With the target shut down, uncatalog raises, and ORA-01034 is among the codes, instead
        // of the file being skipped.
        RMANException down = assertThrows(RMANException.class, () -> rman.uncatalog(set(datafile(users))));
        assertTrue(codes(down).contains("ORA-01034"), down.getMessage());
    }

    @Test
    void datafilesAndAControlfileAreCopiedFromAShutdownInstance() throws Exception {
        Path users = copy("users.bkp", 3, 4);
        Path control = copy("control.bkp", 1, 0);
        Path usersName = dir.resolve("users01.dbf");
        Path controlName = dir.resolve("control01.ctl");
        Map<RMANCatalogable, RMANCatalogable> files = new HashMap<>();
        files.put(datafile(users), datafile(usersName));
        files.put(controlfile(control), controlfile(controlName));
        // The map runs from source to destination; the result is keyed by the source path's
        // ASMFile, with the destination name as its value.
        Map<ASMFile, ASMFile> copied = rman.copy(local, asm.queryFileSystemState(), files);

        assertEquals(new ASMFile(usersName.toString()), copied.get(new ASMFile(users.toString())));
        assertEquals(new ASMFile(controlName.toString()), copied.get(new ASMFile(control.toString())));
        assertArrayEquals(Files.readAllBytes(users), Files.readAllBytes(usersName));
        assertArrayEquals(Files.readAllBytes(control), Files.readAllBytes(controlName));
        // The instance is left MOUNTED, and no copy stays cataloged.
        assertEquals("MOUNTED", StandIn.status("ORCL"));
        assertEquals(Collections.emptyList(), copies());
    }

    @Test
    void copiesToNamesAsmHoldsNoFileOfAreRestoredToNewFilesOnTheirDiskGroup() throws Exception {
        // Datafile 4 and control_files now name files ASM lacks, so each copy must create a new
        // file on DATA.
        Store.update("ORCL", "UPDATE V$DATAFILE SET NAME = ? WHERE FILE# = 4", LOST_USERS);
        Store.update("ORCL", "INSERT INTO V$PARAMETER VALUES ('control_files', ?)", LOST_CONTROL);
        Path control = copy("control.bkp", 1, 0);
        ASMFile restoredControl = rman.copy(local, asm.queryFileSystemState(), Collections.singletonMap(controlfile(control),
                new RMANCatalogableString(LOST_CONTROL, OracleFileType.CONTROLFILE))).get(new ASMFile(control.toString()));
        Path users = copy("users.bkp", 3, 4);
        ASMFile restored = rman.copy(local, asm.queryFileSystemState(), Collections.singletonMap(datafile(users),
                new RMANCatalogableString(LOST_USERS, OracleFileType.DATAFILE))).get(new ASMFile(users.toString()));

        // The control file copy runs first, so its name carries 260 and the datafile's name then
        // carries 261; the last part may be any digits.
        assertTrue(restoredControl.getAbsolutePath().matches("\\+DATA/ORCL/CONTROLFILE/Current\\.260\\.\\d+"), restoredControl.toString());
        assertTrue(restored.getAbsolutePath().matches("\\+DATA/ORCL/DATAFILE/USERS\\.261\\.\\d+"), restored.toString());
        // The copy also renames datafile 4 in V$DATAFILE to the newly made name.
        assertEquals(Arrays.asList(restored.getAbsolutePath()), Store.run("ORCL", "SELECT NAME FROM V$DATAFILE WHERE FILE# = 4"));
        ASMFileSystemState state = asm.queryFileSystemState();
        assertEquals(OracleFileType.CONTROLFILE, state.getASMFileInfo(restoredControl).getType());
        assertEquals(OracleFileType.DATAFILE, state.getASMFileInfo(restored).getType());
    }

    @Test
    void asmFilesAreCopiedByRmanOnTheTargetDatabase() throws Exception {
        // The target database would be made from ORACLE_SID, which the test JVM lacks; the library
        // lets a caller set one the factory made instead.
        context.getBean(OracleDatabaseFactory.class).setTargetOracleDatabaseSingleton(database);
        Store.update("ORCL", "UPDATE V$DATAFILE SET NAME = ? WHERE FILE# = 4", LOST_USERS);
        // USERS.259 is a file of tablespace USERS, whose datafile is 4.
        ASMFile source = new ASMFile("+DATA/ORCL/DATAFILE/USERS.259.1000000005");
        // Copies USERS.259 onto LOST_USERS as a datafile; getCopyDestination returns the name
        // actually created.
        ASMFile copy = asm.copyFiles(Collections.singleton(new ASMFileCopyRequest(source, new ASMFile(LOST_USERS), OracleFileType.DATAFILE)),
                asm.queryFileSystemState()).getCopyDestination(source);
        assertTrue(copy.getAbsolutePath().matches("\\+DATA/ORCL/DATAFILE/USERS\\.260\\.\\d+"), copy.toString());
        assertTrue(asm.queryFileSystemState().exists(copy));

        // ARCHIVELOG is refused with IllegalArgumentException, even when the state passed is null.
        assertThrows(IllegalArgumentException.class, () -> asm.copyFiles(Collections.singleton(
                new ASMFileCopyRequest(source, new ASMFile(LOST_USERS), OracleFileType.ARCHIVELOG)), null));
    }

    @Test
    void restoreOutputPairsEachInputCopyWithTheOutputsBeforeTheNextPrompt() throws Exception {
        Path system = dir.resolve("system.bkp");
        Path users = catalogSystemAndUsersCopies();
        String usersName = dir.resolve("users01.dbf").toString();
        String systemName = dir.resolve("system01.dbf").toString();
        // The RUN block restores datafile 4 to DATA and switches to it; a second command then
        // restores datafile 1 in place. The output therefore holds two prompts.
        RMANResult result = rman.getRMANExecutor().execute(new RMANCommand("RUN {",
                "SET NEWNAME FOR DATAFILE '" + usersName + "' TO '+DATA';", "RESTORE DATAFILE '" + usersName + "' FROM TAG='T1';",
                "SWITCH DATAFILE ALL;", "}", "RESTORE DATAFILE '" + systemName + "' FROM TAG='T1';"));

        Map<ASMFile, ASMFile> outputs = rman.extractOutputFilesForDatafiles(result);
        assertEquals(2, outputs.size());
        // No SET NEWNAME applies to datafile 1, so its output is its own name.
        assertEquals(new ASMFile(systemName), outputs.get(new ASMFile(system.toString())));
        ASMFile restored = outputs.get(new ASMFile(users.toString()));
        // The users copy went to DATA, so its output is a fully qualified ASM name on that disk
        // group.
        assertTrue(restored.isFullyQualified() && restored.getDiskGroupName().equals("DATA"), String.valueOf(restored));
        assertEquals(Arrays.asList(restored.getAbsolutePath()), Store.run("ORCL", "SELECT NAME FROM V$DATAFILE WHERE FILE# = 4"));

        // Without TO, the control file goes to each name of the control_files parameter.
        StandIn.setStatus("ORCL", "STARTED");
        // Two comma-separated names, so the restore writes two control files.
        Store.update("ORCL", "INSERT INTO V$PARAMETER VALUES ('control_files', ?)", dir + "/c1.ctl, " + dir + "/c2.ctl");
        RMANResult controlfile = rman.getRMANExecutor().execute(
                new RMANCommand("RESTORE CONTROLFILE FROM '" + copy("control.bkp", 1, 0) + "';"));
        // Set equality ignores order, so only which files were output is checked.
        assertEquals(new LinkedHashSet<>(Arrays.asList(new ASMFile(dir + "/c1.ctl"), new ASMFile(dir + "/c2.ctl"))),
                rman.extractOutputFilesForControlfiles(controlfile));
    }

    @Test
    void catalogStartWithCatalogsTheCopiesUnderAPath() throws Exception {
        StandIn.setStatus("ORCL", "MOUNTED");
        Path control = copy("backup/control.bkp", 1, 0);
        Path users = copy("backup/users.bkp", 3, 4);
        copy("other/system.bkp", 3, 1);
        // The trailing slash limits the prefix to the backup folder, so other/system.bkp stays
        // uncataloged.
        rman.catalogStartWith(dir.resolve("backup") + "/");
        // No tag is given, so the tags are empty; the datafile row still gets number 4 from the
        // copy's header.
        assertEquals(Arrays.asList(control + " CONTROLFILE  ", users + " DATAFILE  4"), copies());
    }

    @Test
    void theCatalogIsResetToTheTargetsIncarnationBeforeARestore() throws Exception {
        // The catalog takes the target's parent incarnation (key 2) for its current one (key 3).
        Store.update("CATDB", "UPDATE RC_DATABASE_INCARNATION SET STATUS = CASE DBINC_KEY WHEN 2 THEN 'CURRENT' ELSE 'PARENT' END");
        // Passing the RCAT descriptor gives an RMAN that uses a catalog, as the next line checks.
        RMAN catalogRman = factory.createRMAN(local.getOracleEnvironment(), catalog());
        assertTrue(catalogRman.isUsingCatalog());
        Path users = copy("users.bkp", 3, 4);
        Path usersName = dir.resolve("users01.dbf");
        // A restore through the catalog first resets the catalog's current incarnation from key 2
        // back to the target's key 3.
        Map<ASMFile, ASMFile> copied = catalogRman.copy(local, asm.queryFileSystemState(), Collections.singletonMap(datafile(users), datafile(usersName)));
        assertEquals(new ASMFile(usersName.toString()), copied.get(new ASMFile(users.toString())));
        assertEquals(Arrays.asList("3 1"), catalogCurrentIncarnation());
    }

    @Test
    void theIncarnationIsResetOnlyWhenTheTargetIsMountedAndTheCatalogKnowsIt() throws Exception {
        Store.update("CATDB", "UPDATE RC_DATABASE_INCARNATION SET STATUS = CASE DBINC_KEY WHEN 2 THEN 'CURRENT' ELSE 'PARENT' END");
        RMAN catalogRman = factory.createRMAN(local.getOracleEnvironment(), catalog());
        StandIn.setStatus("ORCL", "OPEN");
        // An OPEN target is refused with IllegalOracleStateException.
        assertThrows(IllegalOracleStateException.class, () -> catalogRman.syncIncarnationNumber(local));

        StandIn.setStatus("ORCL", "MOUNTED");
        // With key 3 gone, the catalog has no incarnation matching the target: the sync fails with
        // RMANException, and key 2 stays current.
        Store.update("CATDB", "DELETE FROM RC_DATABASE_INCARNATION WHERE DBINC_KEY = 3");
        assertThrows(RMANException.class, () -> catalogRman.syncIncarnationNumber(local));
        assertEquals(Arrays.asList("2 1"), catalogCurrentIncarnation());
    }

    @Test
    void theRmanSingletonRegistersTheNewIncarnationAfterAnOpenResetlogs() throws Exception {
        // The singleton is registered as the context bean "rman", which the next line checks by
        // identity.
        RMAN singleton = factory.initializeRMANSingleton(local.getOracleEnvironment(), catalog());
        assertSame(singleton, context.getBean("rman"));
        // Marks the target as requiring resetlogs, so the open below starts a new incarnation.
        Store.update("ORCL", "UPDATE V$DATABASE SET OPEN_RESETLOGS = 'REQUIRED'");
        database.transitionLocalInstanceState(OracleState.MOUNTED);
        database.transitionLocalInstanceState(OracleState.OPEN, (ResetlogsOption) null);
        assertEquals("OPEN", StandIn.status("ORCL"));
        // The target's new incarnation resets the logs at change 2; the catalog registers it as key 4.
        assertEquals(Arrays.asList("4 2"), catalogCurrentIncarnation());
    }
}
