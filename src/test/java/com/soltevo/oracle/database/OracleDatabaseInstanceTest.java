/*
 * Tests LocalOracleDatabaseInstance on an open ORCL over a thin JDBC connection, using a context
 * with reconnect settings added. Before each test the seed is reset, ORCL is set OPEN and a new
 * instance is created; its connection is destroyed afterwards. Each test either reads V$ rows,
 * changing some through Store.update, or calls change methods and compares the whole list of
 * statements recorded for ORCL since the reset.
 */
package com.soltevo.oracle.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.Size;
import com.soltevo.oracle.StandIn;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;

import standin.Store;

/** The SQL jobs of an open instance, through the library's context. */
class OracleDatabaseInstanceTest {

    /**
     * Loaded from the XML, with a replacement config bundle registered before refresh so that the
     * beans are built with the reconnect settings.
     */
    private static GenericXmlApplicationContext context;

    /**
     * A new instance for every test, because each test starts from a fresh seed.
     */
    private LocalOracleDatabaseInstance instance;

    @BeforeAll
    static void start() {
        context = new GenericXmlApplicationContext();
        context.load("classpath:oracle-common-standalone-context.xml");
        Properties config = new Properties();
        // Three reconnect attempts with a backoff of 10; the retry test at the end depends on
        // these values.
        config.setProperty("oracle.reconnect.attempts", "3");
        config.setProperty("oracle.reconnect.backoff", "10");
        context.registerBean("applicationConfigBundle", ConfigBundle.class, () -> new ConfigBundle(config));
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void open() throws SQLException {
        StandIn.reset();
        // Set OPEN before the instance is created, so the first query finds an open database.
        StandIn.setStatus("ORCL", "OPEN");
        instance = context.getBean(OracleDatabaseFactory.class).createOracleDatabase("ORCL", null,
                new ThinJDBCDescriptor("SYSTEM", "manager", "localhost", "ORCL", 1521, true)).getLocalInstance();
    }

    @AfterEach
    void destroy() {
        instance.destroyConnection();
    }

    @Test
    void datafilesAndTablespacesAreRead() throws SQLException {
        // Paths come back as an ordered list, and users01.dbf is file number 4.
        assertEquals(Arrays.asList("/u01/oradata/ORCL/system01.dbf", "/u01/oradata/ORCL/users01.dbf"), instance.queryDatafilePaths());
        assertEquals(2, instance.queryOnlineRedoLogPaths().size());
        assertTrue(instance.dataFileExists("/u01/oradata/ORCL/users01.dbf"));
        assertEquals(4, instance.queryDataFileNumber("/u01/oradata/ORCL/users01.dbf"));
        assertTrue(instance.tablespaceExists("users"));
        assertFalse(instance.tablespaceExists("nosuch"));
        // Marking file 4 RECOVER changes the aggregate for USERS, which owns it, but not for
        // SYSTEM, and the tablespace's own status stays ONLINE.
        Store.update("ORCL", "UPDATE V$DATAFILE SET STATUS = 'RECOVER' WHERE FILE# = 4");
        assertEquals(OracleDatafileStatus.RECOVER, instance.queryDataFileStatus(4));
        assertEquals(OracleDatafileStatus.RECOVER, instance.queryAggregateDataFileStatusForTablespace("USERS"));
        assertEquals(OracleDatafileStatus.ONLINE, instance.queryAggregateDataFileStatusForTablespace("SYSTEM"));
        assertEquals(OracleTablespaceStatus.ONLINE, instance.queryTablespaceStatus("USERS"));
    }

    @Test
    void datafileAndTablespaceChangesAreSent() throws SQLException {
        // A path is quoted with its single quote doubled, while a file number is sent bare.
        instance.offlineDatafile("/u01/o'dd.dbf");
        instance.onlineDatafile(4);
        instance.offlineTablespace("users");
        // The map gives each datafile path its size, written as 100M.
        instance.createTablespace("data", Collections.singletonMap("/u01/data01.dbf", new Size(100, Size.Unit.M)));
        instance.dropTablespace("data");
        assertEquals(Arrays.asList("ALTER DATABASE DATAFILE '/u01/o''dd.dbf' OFFLINE", "ALTER DATABASE DATAFILE 4 ONLINE",
                "ALTER TABLESPACE \"USERS\" OFFLINE", "CREATE TABLESPACE \"DATA\" DATAFILE '/u01/data01.dbf' SIZE 100M",
                "DROP TABLESPACE \"DATA\" INCLUDING CONTENTS AND DATAFILES"), StandIn.statements("ORCL"));
        // A tablespace name containing a double quote is rejected.
        assertThrows(IllegalArgumentException.class, () -> instance.dropTablespace("a\"b"));
    }

    @Test
    void theBackupModeOfTheDatabaseAndOfATablespaceIsRead() throws SQLException {
        // These statements are only recorded; V$BACKUP is unchanged, so both statuses below still
        // read NOT_ACTIVE.
        instance.beginBackup();
        instance.endTablespaceBackup("users");
        assertEquals(Arrays.asList("ALTER DATABASE BEGIN BACKUP", "ALTER TABLESPACE \"USERS\" END BACKUP"), StandIn.statements("ORCL"));

        assertEquals(OracleBackupStatus.NOT_ACTIVE, instance.queryBackupStatus());
        assertEquals(OracleBackupStatus.NOT_ACTIVE, instance.queryBackupStatusForTablespace("USERS"));
        // One active file makes its tablespace ACTIVE but leaves the database-wide status
        // NOT_ACTIVE; setting every row makes it ACTIVE.
        Store.update("ORCL", "UPDATE V$BACKUP SET STATUS = 'ACTIVE' WHERE FILE# = 4");
        assertEquals(OracleBackupStatus.ACTIVE, instance.queryBackupStatusForTablespace("USERS"));
        assertEquals(OracleBackupStatus.NOT_ACTIVE, instance.queryBackupStatusForTablespace("SYSTEM"));
        assertEquals(OracleBackupStatus.NOT_ACTIVE, instance.queryBackupStatus());
        Store.update("ORCL", "UPDATE V$BACKUP SET STATUS = 'ACTIVE'");
        assertEquals(OracleBackupStatus.ACTIVE, instance.queryBackupStatus());
    }

    @Test
    void controlfileBackupsAndALogSwitchAreSent() throws SQLException {
        instance.backupControlfileAsBinary("/backup/control.bkp");
        // The trace backup takes a File and writes its path after TRACE AS.
        instance.backupControlfileToTrace(new File("/backup/control.trc"));
        instance.archiveAllOnlineRedoLogs();
        assertEquals(Arrays.asList("ALTER DATABASE BACKUP CONTROLFILE TO '/backup/control.bkp'",
                "ALTER DATABASE BACKUP CONTROLFILE TO TRACE AS '/backup/control.trc'", "ALTER SYSTEM ARCHIVE LOG CURRENT"),
                StandIn.statements("ORCL"));
    }

    @Test
    void incarnationsAreRead() {
        IncarnationInfo current = instance.queryCurrentIncarnation();
        List<IncarnationInfo> all = instance.queryAllIncarnations();
        assertEquals(2, all.size());
        // The current incarnation matches the second entry of the list, not the first.
        assertTrue(current.incarnationEquals(all.get(1)));
        assertFalse(current.incarnationEquals(all.get(0)));
    }

    @Test
    void standbyApplyIsStartedStoppedAndItsModeRead() throws SQLException {
        // Passing true adds USING CURRENT LOGFILE, and the process is started with DISCONNECT.
        instance.enableStandbyManagedRecovery(true);
        instance.disableStandbyManagedRecovery();
        assertEquals(Arrays.asList("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE USING CURRENT LOGFILE DISCONNECT",
                "ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL"), StandIn.statements("ORCL"));
        // The mode is null while the database is primary, and it is read once the role is PHYSICAL
        // STANDBY.
        assertNull(instance.queryStandbyRecoveryMode());
        Store.update("ORCL", "UPDATE V$DATABASE SET DATABASE_ROLE = 'PHYSICAL STANDBY'");
        Store.update("ORCL", "UPDATE V$ARCHIVE_DEST_STATUS SET RECOVERY_MODE = 'MANAGED REAL TIME APPLY'");
        assertEquals(RecoveryMode.MANAGED_REAL_TIME_APPLY, instance.queryStandbyRecoveryMode());
    }

    @Test
    void aConnectionIsRetriedTheConfiguredNumberOfTimes() throws SQLException {
        // With the connection closed and ORCL down, the configured attempts run out and
        // OracleException is thrown.
        instance.closeConnection();
        StandIn.setStatus("ORCL", "SHUTDOWN");
        assertThrows(OracleException.class, instance::getOpenConnectionAndRetryIfNecessary);
        StandIn.setStatus("ORCL", "OPEN");
        // Once ORCL is open again, the same call returns an open connection.
        assertFalse(instance.getOpenConnectionAndRetryIfNecessary().isClosed());
    }
}
