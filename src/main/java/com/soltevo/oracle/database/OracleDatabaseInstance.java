/*
 * Wraps one Oracle database instance. It reads v$ views and DBA_TABLESPACES through the JDBC
 * template to report on files, tablespaces, backups, incarnations and role. It issues ALTER,
 * CREATE and DROP statements for datafiles, tablespaces, backup mode, controlfile copies, redo
 * archiving and standby redo apply. It moves the instance between SHUTDOWN, STARTED, MOUNTED and
 * OPEN: transitionState dispatches to the subclass's shutdown and doStartup and to startup, which
 * reconnects with retries and opens through mountedToOpen. mountedToOpen checks the resetlogs
 * option against v$database, and after a read-write RESETLOGS open it resets the database in an
 * RMAN catalog. init must run before queryStandbyRecoveryMode, which reads the version from
 * sqlPlusExecutor.
 */
package com.soltevo.oracle.database;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.common.util.Size;
import com.soltevo.common.util.Transformer;
import com.soltevo.common.util.Utils;
import com.soltevo.common.util.Version;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.jdbc.JDBCTemplate;
import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftConnection;
import com.soltevo.oracle.jdbc.SoftResultSet;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;
import com.soltevo.oracle.platform.SQLPlusExecutor;
import com.soltevo.oracle.platform.rman.RMAN;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup its own instance, so each one holds its own
 * sqlPlusExecutor.
 */
@Component
@Scope(value = "prototype")
public abstract class OracleDatabaseInstance extends OracleInstance {
    private static final NALogger logger = NALogger.getLogger();

    /**
     * Row mappers shared by every instance, passed to the datafile, tablespace and open-mode
     * queries below.
     */
    private static final OracleDatafileStatus.OracleDatafileStatusRowMapper ORACLE_DATAFILE_ROW_MAPPER = new OracleDatafileStatus.OracleDatafileStatusRowMapper();
    private static final OracleTablespaceStatus.OracleTablespaceStatusRowMapper ORACLE_TABLESPACE_ROW_MAPPER = new OracleTablespaceStatus.OracleTablespaceStatusRowMapper();
    private static final OpenMode.OracleOpenModeRowMapper ORACLE_OPENMODE_ROW_MAPPER = new OpenMode.OracleOpenModeRowMapper();

    protected SQLPlusExecutor sqlPlusExecutor;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    @Override
    protected void init() {
        // The parent is initialised first, and the executor is then built from the platform's
        // shell executor for this instance's environment.
        super.init();

        sqlPlusExecutor = new SQLPlusExecutor(getOraclePlatform().createOracleShellExecutor(getOracleEnvironment()));
    }

    public SQLPlusExecutor getSQLPlusExecutor() {
        return sqlPlusExecutor;
    }

    public abstract String getDatabaseName();

    /**
     * Calls getOpenConnection up to the configured number of attempts and sleeps for the backoff
     * value between failed attempts. With the defaults of 10 attempts and a backoff of 1000, there
     * are at most 9 waits before the tenth failure is rethrown. Only OracleException is retried;
     * any other exception escapes on the first try. The method returns null only when the attempt
     * count is configured as zero or less.
     */
    public SoftConnection getOpenConnectionAndRetryIfNecessary() {
        int reconnectAttempts = RECONNECT_ATTEMPTS.lookup(configBundle);
        int reconnectBackoff = RECONNECT_BACKOFF.lookup(configBundle);
        for(int i = 0; i < reconnectAttempts; ++ i) {
            try {
                logger.info(MsgKey.DATABASE_ATTEMPTING_RECONNECT, getSID());
                SoftConnection conn = getOpenConnection();
                logger.info(MsgKey.DATABASE_SUCCESSFUL_RECONNECT, getSID());
                return conn;
            } catch(OracleException e) {
                // There is no sleep after the last failed attempt; that failure is rethrown to the
                // caller as it is.
                if(i < reconnectAttempts - 1)
                    Utils.sleep(reconnectBackoff);
                else
                    throw e;
            }
        }

        // Reached only when the loop body never runs, which means reconnectAttempts is zero or
        // negative.
        return null;
    }

    public List<String> queryDatafilePaths() {
        return getJDBCTemplate().queryForMany("select name from v$datafile", JDBCTemplate.STRING_ROW_MAPPER);
    }

    public List<String> queryOnlineRedoLogPaths() {
        return getJDBCTemplate().queryForMany("select member FROM v$logfile", JDBCTemplate.STRING_ROW_MAPPER);
    }

    public Long queryResetLogsSCN() {
        return getJDBCTemplate().queryForLong("select resetlogs_change# from v$database");
    }

    public boolean dataFileExists(String name) {
        return getJDBCTemplate().rowExists("select file# from v$datafile where name = ?", name);
    }

    public boolean tablespaceExists(String name) {
       // The name is upper-cased because quoteIdentifier upper-cases every tablespace it creates,
       // so lower-case input still matches.
       return getJDBCTemplate().rowExists("select ts# from v$tablespace where name = ?", name.toUpperCase());
    }

    public long queryDataFileNumber(String name) {
       return getJDBCTemplate().queryForLong("select file# from v$datafile where name = ?", name);
    }

    public OpenResetlogs queryOpenResetlogs() {
        String value = getJDBCTemplate().queryForString("select open_resetlogs from v$database");
        // A null column value gives null, which verifyResetlogsOption treats as "no requirement
        // known".
        return value == null ? null : OpenResetlogs.fromOracleValue(value);
    }

    public RecoveryMode queryStandbyRecoveryMode() {
        // From 11.1 onward the mode is read from any valid managed destination on a physical
        // standby. Older versions read the STANDBY_ARCHIVE_DEST destination instead.
        Version minRequiredVersion = new Version("11.1.0.0");
        if(minRequiredVersion.isLessThanOrEqualTo(new Version(sqlPlusExecutor.getFullVersion())))
            return RecoveryMode.toEnum(getJDBCTemplate().queryForString("select recovery_mode from v$archive_dest_status arch_dest, v$database db where db.database_role = 'PHYSICAL STANDBY' and arch_dest.status = 'VALID' and (arch_dest.RECOVERY_MODE = 'MANAGED' or arch_dest.RECOVERY_MODE = 'MANAGED REAL TIME APPLY')"));
        else
            return RecoveryMode.toEnum(getJDBCTemplate().queryForString("select recovery_mode from v$archive_dest_status where dest_name = 'STANDBY_ARCHIVE_DEST' AND status = 'VALID' AND type = 'PHYSICAL'"));
    }

    public OracleBackupStatus queryBackupStatus() {
        return getJDBCTemplate().rowExists("SELECT UNIQUE(1) FROM V$BACKUP b WHERE b.status != ?", "ACTIVE") ?
                OracleBackupStatus.NOT_ACTIVE :
                OracleBackupStatus.ACTIVE;
    }

    public OracleBackupStatus queryBackupStatusForTablespace(String tablespaceName) {
        return getJDBCTemplate().rowExists("SELECT UNIQUE(1) FROM V$DATAFILE d, V$TABLESPACE t, V$BACKUP b WHERE d.ts# = t.ts#   AND d.file# = b.file#   AND t.name = ?   AND b.status != ?",
                tablespaceName, "ACTIVE") ?
                OracleBackupStatus.NOT_ACTIVE :
                OracleBackupStatus.ACTIVE;
    }

    static class OracleBackupStatusRowMapper implements RowMapper<OracleBackupStatus> {
        @Override
        public OracleBackupStatus mapRow(SoftResultSet resultSet) {
            return OracleBackupStatus.toEnum(resultSet.getString(1));
        }
    }

    public OracleDatafileStatus queryDataFileStatus(String dataFileName) {
        return getJDBCTemplate().queryForOne("select status from v$datafile where name = ?",
                                             ORACLE_DATAFILE_ROW_MAPPER, dataFileName);
    }

    public OracleDatafileStatus queryDataFileStatus(long dataFileNumber) {
        return getJDBCTemplate().queryForOne("select status from v$datafile where file# = ?",
                                             ORACLE_DATAFILE_ROW_MAPPER, dataFileNumber);
    }

    /**
     * With no datafiles, for example for an unknown tablespace name, the loop does not run and
     * ONLINE is returned.
     */
    public OracleDatafileStatus queryAggregateDataFileStatusForTablespace(String tablespaceName) {
        List<OracleDatafileStatus> dataFileStates = getJDBCTemplate()
                .queryForMany("SELECT d.status FROM V$DATAFILE d, V$TABLESPACE t WHERE d.TS# = t.TS# and t.name = ?",
                        ORACLE_DATAFILE_ROW_MAPPER, tablespaceName);
        for(OracleDatafileStatus dataFileState : dataFileStates) {
            if(dataFileState != OracleDatafileStatus.ONLINE) {
                return dataFileState; // Return the first non-online status
            }
        }
        return OracleDatafileStatus.ONLINE; // Every datafile is online
    }

    public OracleTablespaceStatus queryTablespaceStatus(String tablespaceName) {
        return getJDBCTemplate().queryForOne("SELECT STATUS FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?",
                ORACLE_TABLESPACE_ROW_MAPPER, tablespaceName);
    }

    /**
     * Reads the columns by position, in the order of the select lists in queryCurrentIncarnation
     * and queryAllIncarnations. The numbers are read as Number and converted with longValue. The
     * flag is true only for the exact status text CURRENT.
     */
    private static class IncarnationInfoRowMapper implements RowMapper<IncarnationInfo> {
        @Override
        public IncarnationInfo mapRow(SoftResultSet resultSet) {
            final Number incarnationKey = (Number) resultSet.getObject(1);
            final Number resetLogsChangeNum = (Number) resultSet.getObject(2);
            final Timestamp resetLogsTime = resultSet.getTimestamp(3);
            final String status = resultSet.getString(4);
            return new IncarnationInfo(incarnationKey.longValue(), resetLogsChangeNum.longValue(), resetLogsTime, status.equals("CURRENT"));
        }
    }

    /**
     * The current incarnation is the row whose resetlogs change number and resetlogs time both
     * equal those in v$database.
     */
    public IncarnationInfo queryCurrentIncarnation() {
        return getJDBCTemplate().queryForOne(
            "select di.incarnation#, di.resetlogs_change#, di.resetlogs_time, di.status from v$database_incarnation di, v$database d where d.resetlogs_change# = di.resetlogs_change# and d.resetlogs_time = di.resetlogs_time",
            new IncarnationInfoRowMapper());
    }

    public List<IncarnationInfo> queryAllIncarnations() {
        return getJDBCTemplate().queryForMany("select di.incarnation#, di.resetlogs_change#, di.resetlogs_time, di.status from v$database_incarnation di", new IncarnationInfoRowMapper());
    }

    public Long queryDBID() {
        return getJDBCTemplate().queryForLong("select dbid from v$database");
    }

    public boolean queryIsInArchiveLogMode() {
        // Any log_mode other than ARCHIVELOG, including null, gives false.
        return "ARCHIVELOG".equals(getJDBCTemplate().queryForString("select log_mode from v$database"));
    }

    public OpenMode queryOpenMode() {
        return getJDBCTemplate().queryForOne("select open_mode from v$database", ORACLE_OPENMODE_ROW_MAPPER);
    }

    public DatabaseRole queryDatabaseRole() {
        return DatabaseRole.toEnum(getJDBCTemplate().queryForString("select database_role from v$database"));
    }

    public abstract OracleState queryState();

    public void offlineDatafile(String datafile) {
        logger.info(MsgKey.DATABASE_OFFLINING_DATAFILE, datafile);

        try {
            // The path is spliced into the statement text, so single quotes in it are doubled
            // first.
            getJDBCTemplate().execute("ALTER DATABASE DATAFILE '" + escapeQuotes(datafile) + "' OFFLINE");
        } catch(OracleException e) {
            // A file that is already offline counts as success, so repeated calls are harmless;
            // every other error code is rethrown.
            if(!e.getErrorCodes().contains(OracleErrorCode.FILE_NOT_ONLINE))
                throw e;
        }
    }

    public void onlineDatafile(String datafile) {
        logger.info(MsgKey.DATABASE_ONLINING_DATAFILE, datafile);

        getJDBCTemplate().execute("ALTER DATABASE DATAFILE '" + escapeQuotes(datafile) + "' ONLINE");
    }

    public void onlineDatafile(long datafileNumber) {
        logger.info(MsgKey.DATABASE_ONLINING_DATAFILE, datafileNumber);

        // The number form needs no quoting, unlike the path form above.
        getJDBCTemplate().execute("ALTER DATABASE DATAFILE " + datafileNumber + " ONLINE");
    }

    public void offlineTablespace(String tablespace) {
        logger.info(MsgKey.DATABASE_OFFLINING_TABLESPACE, tablespace);

        try {
            getJDBCTemplate().execute("ALTER TABLESPACE " + quoteIdentifier(tablespace) + " OFFLINE");
        } catch(OracleException e) {
            // Either not-online code means the tablespace is already offline, so the call has
            // nothing left to do and returns normally.
            if(!e.getErrorCodes().contains(OracleErrorCode.TABLESPACE_NOT_ONLINE) && !e.getErrorCodes().contains(OracleErrorCode.FILE_NOT_ONLINE))
                throw e;
        }
    }

    public void onlineTablespace(String tablespace) {
        logger.info(MsgKey.DATABASE_ONLINING_TABLESPACE, tablespace);

        getJDBCTemplate().execute("ALTER TABLESPACE " + quoteIdentifier(tablespace) + " ONLINE");
    }

    public void createTablespace(String tablespace, Map<String, Size> datafiles) {
        logger.info(MsgKey.DATABASE_CREATING_TABLESPACE, tablespace, datafiles);

        // Builds one clause per map entry. A HashSet keeps no order, so the clauses may appear in
        // any order in the statement.
        HashSet<String> datafileClause = CollectionUtils.transform(datafiles.entrySet(),
                new HashSet<String>(),
                new Transformer<Map.Entry<String, Size>, String>() {
                    @Override
                    public String transform(Map.Entry<String, Size> entry) {
                        String datafile = entry.getKey();
                        Size size = entry.getValue();
                        char oracleSizeUnit = size.getUnit().toString().charAt(0); // Oracle size suffix is the first letter of the unit name
                        // For example, key /u01/ts1.dbf with value 100 and a unit whose name
                        // starts with M gives '/u01/ts1.dbf' SIZE 100M.
                        return String.format("'%s' SIZE %d%c", escapeQuotes(datafile), size.getValue(), oracleSizeUnit);
                    }
                });

        // With tablespace app and that single entry, this runs CREATE TABLESPACE "APP" DATAFILE
        // '/u01/ts1.dbf' SIZE 100M.
        getJDBCTemplate().execute(String.format("CREATE TABLESPACE %s DATAFILE %s", quoteIdentifier(tablespace), CollectionUtils.collectionToString(datafileClause, ", ")));
    }

    public void dropTablespace(String tablespace) {
        logger.info(MsgKey.DATABASE_DROPPING_TABLESPACE, tablespace);

        // INCLUDING CONTENTS AND DATAFILES drops the objects in the tablespace and deletes its
        // datafiles from disk, not only the dictionary entry.
        getJDBCTemplate().execute(String.format("DROP TABLESPACE %s INCLUDING CONTENTS AND DATAFILES", quoteIdentifier(tablespace)));
    }

    public void beginBackup() {
        logger.info(MsgKey.DATABASE_BEGIN_BACKUP_MODE, getDatabaseName());

        // Puts every datafile in backup mode until endBackup runs; the two calls are meant to
        // bracket a file copy.
        getJDBCTemplate().execute("ALTER DATABASE BEGIN BACKUP");
    }

    public void endBackup() {
        logger.info(MsgKey.DATABASE_END_BACKUP_MODE, getDatabaseName());

        getJDBCTemplate().execute("ALTER DATABASE END BACKUP");
    }

    public void beginTablespaceBackup(String tablespace) {
        logger.info(MsgKey.DATABASE_BEGIN_BACKUP_MODE_TABLESPACE, tablespace);

        // Affects only the named tablespace's datafiles; endTablespaceBackup takes them out of
        // backup mode again.
        getJDBCTemplate().execute("ALTER TABLESPACE " + quoteIdentifier(tablespace) + " BEGIN BACKUP");
    }

    public void endTablespaceBackup(String tablespace) {
        logger.info(MsgKey.DATABASE_END_BACKUP_MODE_TABLESPACE, tablespace);

        getJDBCTemplate().execute("ALTER TABLESPACE " + quoteIdentifier(tablespace) + " END BACKUP");
    }

    public void backupControlfileAsBinary(String backupFile) {
        logger.info(MsgKey.DATABASE_BACKUP_CONTROL_FILE, getDatabaseName(), backupFile);

        // Writes a binary copy of the controlfile to the given path.
        getJDBCTemplate().execute("ALTER DATABASE BACKUP CONTROLFILE TO '" + escapeQuotes(backupFile) + "'");
    }

    public void backupControlfileToTrace(File traceFile) {
        logger.info(MsgKey.DATABASE_BACKUP_CONTROL_FILE_TRACE, getDatabaseName(), traceFile.getAbsolutePath());

        // The absolute path is used so the trace goes to the same place whatever the server
        // process's working directory is.
        getJDBCTemplate().execute("ALTER DATABASE BACKUP CONTROLFILE TO TRACE AS '" + escapeQuotes(traceFile.getAbsolutePath()) + "'");
    }

    public void archiveAllOnlineRedoLogs() {
        logger.info(MsgKey.DATABASE_ARCHIVING_ONLINE_REDO_LOGS, getDatabaseName());

        // Forces a log switch and archives the current online redo log, so all redo written up to
        // this call reaches the archive.
        getJDBCTemplate().execute("ALTER SYSTEM ARCHIVE LOG CURRENT");
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeQuotes(String value) {
        // For example, it's becomes it''s; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    // Writes a name as a quoted identifier, upper-cased as Oracle does for unquoted names
    private static String quoteIdentifier(String name) {
        // A double quote or a NUL character cannot appear inside an Oracle quoted identifier, so
        // such names are rejected before any SQL is built.
        if(name == null || name.indexOf('"') >= 0 || name.indexOf('\0') >= 0)
            throw new IllegalArgumentException("Invalid identifier: " + name);
        // For example, users becomes "USERS". Locale.ROOT keeps the upper-casing the same whatever
        // the default locale is.
        return "\"" + name.toUpperCase(Locale.ROOT) + "\"";
    }

    // Number of reconnect attempts
    private static final ConfigProperty<Integer> RECONNECT_ATTEMPTS = ConfigProperty.intProperty("oracle.reconnect.attempts", 10);

    // Wait between reconnect attempts
    private static final ConfigProperty<Integer> RECONNECT_BACKOFF = ConfigProperty.intProperty("oracle.reconnect.backoff", 1000);

    /**
     * Brings a shut-down instance to newOracleState. OPEN is reached in two steps: doStartup only
     * mounts, and mountedToOpen then opens over a fresh connection.
     */
    final void startup(OracleState newOracleState,
                               ResetlogsOption resetlogsOption,
                               OpenMode openMode) {
        // doStartup is never asked for OPEN; the open step needs the resetlogs and open-mode
        // handling in mountedToOpen.
        OracleState startupState = (newOracleState == OracleState.OPEN) ?
                OracleState.MOUNTED :
                newOracleState;
        doStartup(startupState, resetlogsOption);

        // compareTo follows the declaration order of OracleState. A connection is re-established
        // for every target declared after STARTED, and the open statement below needs that
        // connection.
        if(newOracleState.compareTo(OracleState.STARTED) > 0) {
            try {
                getOpenConnectionAndRetryIfNecessary();
            } catch(OracleException e) {
                // The connection failure is reported as a new exception naming the SID and the
                // target state, with the original message included.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_CANNOT_RECONNECT,
                        getSID(), newOracleState, e.getLocalizedMessage()));
            }
        }

        // Shutdown abort is not requested here: an instance that was just started has nothing to
        // abort.
        if(newOracleState == OracleState.OPEN)
            mountedToOpen(resetlogsOption, openMode, false);
    }

    /**
     * Implemented by subclasses to bring the instance from shutdown to startupState, which is
     * never OPEN when called from startup.
     */
    abstract void doStartup(OracleState startupState, ResetlogsOption resetlogsOption);

    abstract void shutdown(boolean useShutdownAbortIfNecessary);

    public final void transitionState(OracleState currentOracleState,
                              OracleState newOracleState) {
        // The shorter overloads pass ResetlogsOption.NONE, OpenMode.UNKNOWN and no shutdown abort
        // unless they are given otherwise.
        transitionState(currentOracleState,
                newOracleState,
                ResetlogsOption.NONE,
                OpenMode.UNKNOWN,
                false);
    }

    public final void transitionState(OracleState currentOracleState,
                              OracleState newOracleState,
                              OpenMode openMode) {
        transitionState(currentOracleState,
                newOracleState,
                ResetlogsOption.NONE,
                openMode,
                false);
    }

    public final void transitionState(OracleState currentOracleState,
                              OracleState newOracleState,
                              boolean useShutdownAbortIfNecessary) {
        transitionState(currentOracleState,
                newOracleState,
                ResetlogsOption.NONE,
                OpenMode.UNKNOWN,
                useShutdownAbortIfNecessary);
    }

    /**
     * Chooses the steps from the current and target state. Going up from SHUTDOWN uses startup,
     * and MOUNTED to OPEN uses a direct open. Every other change shuts the instance down and
     * starts it again up to the target. Pairs not handled below do nothing.
     */
    public final void transitionState(OracleState currentOracleState,
                              OracleState newOracleState,
                              ResetlogsOption resetlogsOption,
                              OpenMode openMode,
                              boolean useShutdownAbortIfNecessary) {
        try {
            // Asking for the state the caller says is current is a no-op and does not touch the
            // database.
            if(currentOracleState == newOracleState)
                return;

            logger.info(MsgKey.DATABASE_CHANGING_STATE, getSID(), currentOracleState, newOracleState);
            switch(currentOracleState) {
            case SHUTDOWN:
                startup(newOracleState, resetlogsOption, openMode);
                break;
            case MOUNTED:
                switch(newOracleState) {
                case OPEN:
                    mountedToOpen(resetlogsOption, openMode, useShutdownAbortIfNecessary);
                    break;
                case STARTED:
                    // Dropping from MOUNTED to STARTED is done by a full shutdown and a new
                    // startup that goes only as far as STARTED.
                    shutdown(useShutdownAbortIfNecessary);
                    startup(OracleState.STARTED, resetlogsOption, openMode);
                    break;
                case SHUTDOWN:
                    shutdown(useShutdownAbortIfNecessary);
                    break;
                default:
                    break;
                }
                break;
            case STARTED:
                switch(newOracleState) {
                // Going from STARTED to MOUNTED or OPEN also restarts from shutdown instead of
                // mounting the running instance.
                case OPEN:
                case MOUNTED:
                    shutdown(useShutdownAbortIfNecessary);
                    startup(newOracleState, resetlogsOption, openMode);
                    break;
                case SHUTDOWN:
                    shutdown(useShutdownAbortIfNecessary);
                    break;
                default:
                    break;
                }
                break;
            case OPEN:
                switch(newOracleState) {
                case MOUNTED:
                case STARTED:
                    shutdown(useShutdownAbortIfNecessary);
                    startup(newOracleState, resetlogsOption, openMode);
                    break;
                case SHUTDOWN:
                    shutdown(useShutdownAbortIfNecessary);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        } catch(OracleException e) {
            // Any OracleException from the steps above is rethrown with the target state and SID
            // added, and the original kept as the cause.
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_CHANGING_STATE_ERROR,
                    newOracleState.name(), getSID(), e.getLocalizedMessage()), e);
        }
    }

    /**
     * Builds the text after ALTER DATABASE OPEN from the open mode's command text, plus, unless
     * the mode is read-only, the verified resetlogs command text. On a reopen error it restarts
     * the instance and opens it again. After a read-write RESETLOGS open it calls resetDatabase on
     * an RMAN bean that uses a catalog.
     */
    void mountedToOpen(ResetlogsOption resetlogsOption, OpenMode openMode, boolean useShutdownAbortIfNecessary) {
        try {
            String openPredicate;
            // A read-only open takes no resetlogs clause, so v$database is not checked for one.
            if(OpenMode.READ_ONLY.equals(openMode)) {
                openPredicate = openMode.getCommandText();
            } else {
                // The parameter is replaced by the verified value. The retry below and the RMAN
                // check at the end therefore see the option that was actually used.
                resetlogsOption = verifyResetlogsOption(resetlogsOption);
                openPredicate = openMode.getCommandText() +
                        " " +
                        resetlogsOption.getCommandText();
            }
            // When both command texts are empty, the predicate is only whitespace and nothing is
            // logged.
            if(openPredicate.trim().length() != 0)
                logger.info(MsgKey.DATABASE_OPEN_PREDICATE, getSID(), openPredicate);
            getJDBCTemplate().execute("ALTER DATABASE OPEN " + openPredicate);
        } catch(OracleException e) {
            logger.internal("Can't open database", e);

            if(e.getErrorCodes().contains(OracleErrorCode.REOPEN_ERROR)) {
                // Restarts from shutdown and opens again through startup, using the same, already
                // verified, options.
                shutdown(useShutdownAbortIfNecessary);
                startup(OracleState.OPEN,
                        resetlogsOption,
                        openMode);
                // The nested open has already run the RMAN step below.
                return;
            } else {
                throw e;
            }
        }

        // Only a read-write open with RESETLOGS, and only when an RMAN bean exists and uses a
        // catalog, calls resetDatabase. This runs after a successful open; after a restart the
        // nested call has run it.
        if(resetlogsOption == ResetlogsOption.RESETLOGS && !OpenMode.READ_ONLY.equals(openMode)) {
            // The catalog is told about the new incarnation only after the open has succeeded; if
            // the bean is missing, this step is skipped.
            RMAN rman = getRMANSingleton();
            if(rman != null && rman.isUsingCatalog())
                rman.resetDatabase();
        }
    }

    /**
     * Reconciles the caller's option with v$database.open_resetlogs. A null option is derived from
     * that column: NOT_ALLOWED gives NONE, ALLOWED gives NORESETLOGS and REQUIRED gives RESETLOGS.
     * A given option is forced to NONE under NOT_ALLOWED and widened from NONE to NORESETLOGS
     * under ALLOWED; under REQUIRED it must be RESETLOGS or an exception is thrown. With an
     * unknown column value, a given option is returned unchanged.
     */
    ResetlogsOption verifyResetlogsOption(ResetlogsOption resetlogsOption) {
        OpenResetlogs openResetlogs = queryOpenResetlogs();
        ResetlogsOption actualOption = resetlogsOption;
        if(resetlogsOption == null) {
            // Caller did not specify an open resetlogs option
            if(openResetlogs == null) {
                // Don't specify option
                actualOption = ResetlogsOption.NONE;
            } else {
                // Use v$database open_resetlogs option
                switch(openResetlogs) {
                case NOT_ALLOWED:
                    actualOption = ResetlogsOption.NONE;
                    break;
                case ALLOWED:
                    actualOption = ResetlogsOption.NORESETLOGS;
                    break;
                case REQUIRED:
                    actualOption = ResetlogsOption.RESETLOGS;
                    break;
                default:
                    break;
                }
            }
        } else if(openResetlogs != null) {
            // For example, a caller passing NORESETLOGS when the column says REQUIRED gets an
            // exception instead of a failed open statement.
            switch(openResetlogs) {
            case NOT_ALLOWED:
                // Resetlogs option not accepted.  Setting actualOption to NONE.
                actualOption = ResetlogsOption.NONE;
                break;
            case ALLOWED:
                // NORESETLOGS and RESETLOGS accepted.
                if(resetlogsOption == ResetlogsOption.NONE) {
                    // Setting actualOption to default value
                    actualOption = ResetlogsOption.NORESETLOGS;
                }
                break;
            case REQUIRED:
                // RESETLOGS accepted.  Don't accept NONE or NORESETLOGS
                if(resetlogsOption == ResetlogsOption.NONE)
                    throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_UNEXPECTED_OPEN_RESETLOGS_REQUIREMENT_NONE_REQUIRED));
                if(resetlogsOption == ResetlogsOption.NORESETLOGS)
                    throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_UNEXPECTED_OPEN_RESETLOGS_REQUIREMENT_NO_RESET_LOGS_REQUIRED));
                break;
            default:
                break;
            }
        }

        // Logs both values so a silently changed option can be traced.
        logger.internal("Supplied '" + resetlogsOption + "' and using '" + actualOption + "'");
        return actualOption;
    }

    // Looked up by name so the RMAN bean may be absent
    private RMAN getRMANSingleton() {
        try {
            // Only a missing bean gives null; any other failure from the context propagates.
            return (RMAN) applicationContext.getBean("rman");
        } catch(NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public void disableStandbyManagedRecovery() {
        logger.info(MsgKey.DATABASE_DISABLING_REDO_APPLY, getSID());

        // Stops managed redo apply on this standby.
        getJDBCTemplate().execute("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL");
    }

    /**
     * DISCONNECT makes recovery run in the background, so the statement returns without waiting
     * for it. USING CURRENT LOGFILE applies redo from the current standby log as it arrives,
     * instead of waiting for it to be archived.
     */
    public void enableStandbyManagedRecovery(boolean realTime) {
        if(realTime) {
            logger.info(MsgKey.DATABASE_ENABLING_REDO_APPLY_REAL_TIME, getSID());

            getJDBCTemplate().execute("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE USING CURRENT LOGFILE DISCONNECT");
        } else {
            logger.info(MsgKey.DATABASE_ENABLING_REDO_APPLY, getSID());

            getJDBCTemplate().execute("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE DISCONNECT");
        }
    }
}
