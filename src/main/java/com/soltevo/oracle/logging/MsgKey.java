/*
 * Defines the fixed set of message keys for this module's log and error messages, each constant
 * wrapping one dotted property name such as "jdbc.cannotConnect". Constants fall into groups by
 * the first segment of their key (database, platform, jdbc, asm, asmlib), though the declarations
 * are not sorted. Code holding a constant reads its property name through getPropertyName, and
 * code holding only the string gets the constant back through parseKey, which scans every
 * constant. The only state is the final key string each constant receives from its constructor.
 */
package com.soltevo.oracle.logging;

import com.soltevo.common.logging.Bundle;
import com.soltevo.common.logging.MessageKey;

/**
 * Ties the whole enum to the name "oracle-common" through Bundle; nothing inside this enum reads
 * that value itself.
 */
@Bundle("oracle-common")
public enum MsgKey implements MessageKey {
    /**
     * Constant names follow the key: dots and camel-case word breaks become underscores and
     * letters are upper-cased, so "platform.rman.unableToLookupCurrentIncarnation" becomes this
     * name. Keep the pattern when adding a key so the two stay easy to match; parseKey compares
     * only the string, never the constant name.
     */
    PLATFORM_RMAN_UNABLE_TO_LOOKUP_CURRENT_INCARNATION("platform.rman.unableToLookupCurrentIncarnation"),
    /**
     * A run of capitals in a key is split one letter per word, so "TNSNames" turns into
     * T_N_S_NAMES; only the key string has to match exactly.
     */
    JDBC_CANNOT_LOCATE_T_N_S_NAMES_FILE("jdbc.cannotLocateTNSNamesFile"),
    DATABASE_RECOVERY_REDO_LOG_NOT_FOUND("database.recovery.redoLogNotFound"),
    ASMLIB_COMMAND_ERROR("asmlib.commandError"),
    PLATFORM_DBV_VERIFICATION_FAILED("platform.dbv.verificationFailed"),
    DATABASE_ONLINING_DATAFILE("database.onliningDatafile"),
    DATABASE_CANNOT_RECONNECT("database.cannotReconnect"),
    DATABASE_RECOVERY_RECOVERY_POINT_REACHED("database.recovery.recoveryPointReached"),
    JDBC_SQL_EXCEPTION_WITH_S_Q_L("jdbc.sqlException.withSQL"),
    ASM_DISMOUNTING_DISK_GROUP("asm.dismountingDiskGroup"),
    PLATFORM_WINDOWS_SERVICE_SHUTDOWN_ERROR("platform.windows.service.shutdown.error"),
    DATABASE_BEGIN_BACKUP_MODE("database.beginBackupMode"),
    PLATFORM_RMAN_RESTORING_FILE_CONTROL_PARAM("platform.rman.restoringFile.controlParam"),
    JDBC_NO_O_S_AUTH_WITH_R_A_C("jdbc.noOSAuthWithRAC"),
    PLATFORM_RMAN_CATALOGUING_FILE("platform.rman.cataloguingFile"),
    PLATFORM_LSNRCTL_ERROR("platform.lsnrctl.error"),
    PLATFORM_RMAN_UNCATALOGUING_FILE_FAILED("platform.rman.uncataloguingFile.failed"),
    DATABASE_UNABLE_TO_DETERMINE_STATE_VIA_S_Q_L_PLUS("database.unableToDetermineStateViaSQLPlus"),
    /**
     * Nested keys keep every segment, and this key differs from the two siblings ending in
     * none.required and none.allowed only in its last segments, so a slip in those segments would
     * select a different message.
     */
    DATABASE_UNEXPECTED_OPEN_RESETLOGS_REQUIREMENT_NO_RESET_LOGS_REQUIRED("database.unexpectedOpenResetlogsRequirement.noResetLogs.required"),
    PLATFORM_ORATAB_NOT_FOUND("platform.oratab.notFound"),
    DATABASE_NO_INSTANCE_MATCHING_STATE_TARGET("database.noInstanceMatchingStateTarget"),
    DATABASE_RECOVERY_REDO_LOG_APPLICATION_SUCCESS("database.recovery.redoLogApplication.success"),
    JDBC_CANNOT_CONNECT("jdbc.cannotConnect"),
    /**
     * The dot inside "version2.2" also becomes an underscore, giving VERSION2_2, since a Java
     * identifier cannot hold a dot.
     */
    PLATFORM_ORATAB_COMMENT_PREFIX_VERSION2_2("platform.oratab.comment.prefix.version2.2"),
    ASMLIB_RENAMING_DISK("asmlib.renamingDisk"),
    DATABASE_RECOVERY_POINT_SCN("database.recovery.point.scn"),
    DATABASE_ENABLING_REDO_APPLY("database.enablingRedoApply"),
    PLATFORM_SQL_PLUS_ERROR("platform.sqlPlus.error"),
    PLATFORM_DBV_VERIFICATION_SUCCEEDED("platform.dbv.verificationSucceeded"),
    DATABASE_CHANGING_STATE("database.changingState"),
    PLATFORM_ORATAB_SID_ALREADY_IN_ORATAB("platform.oratab.sidAlreadyInOratab"),
    DATABASE_RECOVERY_RECOVERING_DATABASE("database.recovery.recoveringDatabase"),
    PLATFORM_ORATAB_ADDING_ENTRY("platform.oratab.addingEntry"),
    DATABASE_BACKUP_CONTROL_FILE_TRACE("database.backupControlFile.trace"),
    PLATFORM_WINDOWS_SERVICE_REMOVE("platform.windows.service.remove"),
    PLATFORM_RMAN_RESETTING_R_M_A_N_CATALOG_INCARNATION("platform.rman.resettingRMANCatalogIncarnation"),
    ASM_SETTING_REBALANCE_POWER_LIMIT("asm.settingRebalancePowerLimit"),
    DATABASE_UNEXPECTED_OPEN_RESETLOGS_REQUIREMENT_NONE_REQUIRED("database.unexpectedOpenResetlogsRequirement.none.required"),
    DATABASE_RECOVERY_NO_RECOVERY_REQUIRED("database.recovery.noRecoveryRequired"),
    PLATFORM_ORATAB_COMMENT("platform.oratab.comment"),
    DATABASE_RECOVERY_POINT_OBJECTIVE("database.recovery.pointObjective"),
    DATABASE_RECOVERY_RECOVERY_POINT_NOT_REACHED_WITH_LOGS("database.recovery.recoveryPointNotReached.withLogs"),
    PLATFORM_ORATAB_IGNORING_ENTRY("platform.oratab.ignoringEntry"),
    DATABASE_BEGIN_BACKUP_MODE_TABLESPACE("database.beginBackupMode.tablespace"),
    DATABASE_RECOVERY_ARCHIVED_LOG_DIFFERENT_INCARNATION("database.recovery.archivedLogDifferentIncarnation"),
    DATABASE_RECOVERY_COULD_NOT_FIND_ANY_REDO_LOGS_FOR_REDO_THREAD_AND_CHANGE_NUMBER("database.recovery.couldNotFindAnyRedoLogsForRedoThreadAndChangeNumber"),
    DATABASE_RECOVERY_NO_DUMP_INFO_IN_FILES("database.recovery.noDumpInfoInFiles"),
    PLATFORM_ORATAB_REMOVING_ENTRY("platform.oratab.removingEntry"),
    DATABASE_DROPPING_TABLESPACE("database.droppingTablespace"),
    ASM_SETTING_REBALANCE_POWER("asm.settingRebalancePower"),
    ASMLIB_CREATING_DISK("asmlib.creatingDisk"),
    ASM_MOUNTING_DISK_GROUP("asm.mountingDiskGroup"),
    PLATFORM_WINDOWS_REGISTRY_FOUND_KEY("platform.windows.registry.foundKey"),
    ASM_CREATING_DISK_GROUP("asm.creatingDiskGroup"),
    DATABASE_RECOVERY_POINT_EARLIEST_CONSISTENT("database.recovery.point.earliestConsistent"),
    PLATFORM_WINDOWS_INSUFFICIENT_PRIVILEGES_ACTION("platform.windows.insufficientPrivilegesAction"),
    ASM_DROPPING_DISK_GROUP("asm.droppingDiskGroup"),
    PLATFORM_SRVCTL_ERROR("platform.srvctl.error"),
    DATABASE_CREATING_TABLESPACE("database.creatingTablespace"),
    PLATFORM_WINDOWS_REGISTRY_SID_NOT_FOUND("platform.windows.registry.sidNotFound"),
    DATABASE_ARCHIVING_ONLINE_REDO_LOGS("database.archivingOnlineRedoLogs"),
    DATABASE_RECOVERY_LOG_CONTAINS_NO_REDO("database.recovery.logContainsNoRedo"),
    ASMLIB_SCANNING_DISKS("asmlib.scanningDisks"),
    PLATFORM_WINDOWS_SERVICE_ADD_ERROR("platform.windows.service.add.error"),
    ASM_UNABLE_TO_DETERMINE_FULLY_QUALIFIED_FILE_FOR_ALIAS("asm.unableToDetermineFullyQualifiedFileForAlias"),
    PLATFORM_RMAN_EXECUTING_COMMAND("platform.rman.executingCommand"),
    DATABASE_END_BACKUP_MODE_TABLESPACE("database.endBackupMode.tablespace"),
    PLATFORM_RMAN_ILLEGAL_STATE_FOR_INCARNATION_RESET("platform.rman.illegalStateForIncarnationReset"),
    PLATFORM_RMAN_UNCATALOGUING_FILE_SUCCESS("platform.rman.uncataloguingFile.success"),
    /**
     * "SQL" in a key appears as S_Q_L in the name, while the lower-case "sql" in
     * "jdbc.sqlException" stays SQL, as in JDBC_SQL_EXCEPTION.
     */
    JDBC_EXECUTING_S_Q_L("jdbc.executingSQL"),
    PLATFORM_RMAN_CANNOT_EXTRACT_OUTPUT_FILENAME("platform.rman.cannotExtractOutputFilename"),
    PLATFORM_ORATAB_SID_NOT_FOUND("platform.oratab.sidNotFound"),
    PLATFORM_RMAN_UNCATALOGUING_FILE("platform.rman.uncataloguingFile"),
    ASM_CANNOT_CREATE_DIRECTORY_IN_NON_EXISTENT_DISK_GROUP("asm.cannotCreateDirectoryInNonExistentDiskGroup"),
    PLATFORM_SQL_PLUS_CANNOT_CONNECT("platform.sqlPlus.cannotConnect"),
    DATABASE_DISABLING_REDO_APPLY("database.disablingRedoApply"),
    ASMLIB_UNKNOWN_A_S_M_LIB_DISK("asmlib.unknownASMLibDisk"),
    DATABASE_RECOVERY_USING_BACKUP_CONTROLFILE("database.recovery.usingBackupControlfile"),
    DATABASE_RECOVERY_POINT_COMPLETE("database.recovery.point.complete"),
    PLATFORM_RMAN_CATALOGUING_FILE_SET("platform.rman.cataloguingFileSet"),
    DATABASE_RECOVERY_ARCHIVED_LOG_NOT_IN_REFERENCE_FORM("database.recovery.archivedLogNotInReferenceForm"),
    DATABASE_END_BACKUP_MODE("database.endBackupMode"),
    DATABASE_RECOVERY_REDO_DUMP_FILE_PARSE_ERROR("database.recovery.redoDumpFileParseError"),
    PLATFORM_WINDOWS_REGISTRY_ERROR("platform.windows.registry.error"),
    JDBC_SQL_EXCEPTION("jdbc.sqlException"),
    PLATFORM_DBV_DETAILS("platform.dbv.details"),
    PLATFORM_RMAN_RESTORED_FILE("platform.rman.restoredFile"),
    DATABASE_RECOVERY_RECOVERY_POINT_REACHED_WITH_LOGS("database.recovery.recoveryPointReached.withLogs"),
    PLATFORM_WINDOWS_SERVICE_STARTUP_ERROR("platform.windows.service.startup.error"),
    ASM_HEADER_DISK_NAME_TOO_LONG("asm.header.diskNameTooLong"),
    ASM_CREATING_DIRECTORY("asm.creatingDirectory"),
    DATABASE_BAD_ORACLE_SERVICE_STATE("database.badOracleServiceState"),
    DATABASE_RECOVERY_POINT_DATE("database.recovery.point.date"),
    DATABASE_RECOVERY_COULD_NOT_FIND_ANY_REDO_LOGS_FOR_REDO_THREAD("database.recovery.couldNotFindAnyRedoLogsForRedoThread"),
    PLATFORM_RMAN_UNABLE_TO_LOOKUP_INCARNATION_WITH_RESETLOGS_CHANGE("platform.rman.unableToLookupIncarnationWithResetlogsChange"),
    ASM_DELETING_FILE("asm.deletingFile"),
    PLATFORM_WINDOWS_SERVICE_STARTUP("platform.windows.service.startup"),
    ASM_ASM_DISKSTRING_INVALID_GLOB_SYNTAX("asm.asmDiskstringInvalidGlobSyntax"),
    PLATFORM_DBV_OUTPUT_NO_SUMMARY("platform.dbv.outputNoSummary"),
    PLATFORM_WINDOWS_SERVICE_ADD("platform.windows.service.add"),
    DATABASE_ORACLE_S_I_D_NOT_DEFINED("database.oracleSIDNotDefined"),
    DATABASE_RECOVERY_RECOVERY_POINT_NOT_REACHED("database.recovery.recoveryPointNotReached"),
    DATABASE_RECOVERY_ARCHIVED_LOG_NOT_IN_RANGE("database.recovery.archivedLogNotInRange"),
    DATABASE_STATE("database.state"),
    ASM_HEADER_WRITING_DISK_GROUP_NAME("asm.header.writingDiskGroupName"),
    DATABASE_SUCCESSFUL_RECONNECT("database.successfulReconnect"),
    DATABASE_ONLINING_TABLESPACE("database.onliningTablespace"),
    DATABASE_TRYING_SHUTDOWN_ABORT("database.tryingShutdownAbort"),
    JDBC_MULTIPLE_ROWS_RETURNED("jdbc.multipleRowsReturned"),
    PLATFORM_ORATAB_ENTRY_NOT_GENERATED("platform.oratab.entryNotGenerated"),
    PLATFORM_WINDOWS_ORADIM_ERROR("platform.windows.oradim.error"),
    DATABASE_OPEN_PREDICATE("database.open.predicate"),
    DATABASE_RECOVERY_LOOKING_UP_REDO_LOG_FOR_THREAD_AND_CHANGE_NUMBER("database.recovery.lookingUpRedoLogForThreadAndChangeNumber"),
    JDBC_MUST_USE_SAME_PASSWORDS_FOR_RAC_NODES("jdbc.mustUseSamePasswordsForRacNodes"),
    DATABASE_RECOVERY_REDO_LOG_APPLICATION_FAILURE("database.recovery.redoLogApplication.failure"),
    PLATFORM_DBV_OUTPUT_LINE("platform.dbv.outputLine"),
    DATABASE_UNEXPECTED_OPEN_RESETLOGS_REQUIREMENT_NONE_ALLOWED("database.unexpectedOpenResetlogsRequirement.none.allowed"),
    PLATFORM_SQL_PLUS_EXECUTING_S_Q_L("platform.sqlPlus.executingSQL"),
    PLATFORM_RMAN_RESET_DATABASE("platform.rman.resetDatabase"),
    ASM_NO_INSTANCE_DETECTED("asm.noInstanceDetected"),
    PLATFORM_WINDOWS_SERVICE_PAUSED("platform.windows.service.paused"),
    JDBC_CANNOT_LOCATE_T_N_S_NAMES_FILE_NO_T_N_S_ADMIN_ENV_VAR("jdbc.cannotLocateTNSNamesFile.noTNSAdminEnvVar"),
    JDBC_EXECUTING_QUERY("jdbc.executingQuery"),
    ASM_DISK_GROUP_MUST_BE_MOUNTED_FOR_DISK_QUERY("asm.diskGroupMustBeMountedForDiskQuery"),
    ASM_UNABLE_TO_DETERMINE_INSTANCE_NAME("asm.unableToDetermineInstanceName"),
    DATABASE_BACKUP_CONTROL_FILE("database.backupControlFile"),
    ASM_HEADER_DISK_NAME_NOT_ALL_UPPER_CASE("asm.header.diskNameNotAllUpperCase"),
    JDBC_EXECUTION_COMPLETE("jdbc.executionComplete"),
    PLATFORM_WINDOWS_SERVICE_SHUTDOWN("platform.windows.service.shutdown"),
    DATABASE_CHANGING_STATE_ERROR("database.changingState.error"),
    PLATFORM_ORATAB_IO_ERROR("platform.oratab.ioError"),
    PLATFORM_DBV_ERROR("platform.dbv.error"),
    DATABASE_OFFLINING_DATAFILE("database.offliningDatafile"),
    DATABASE_OFFLINING_TABLESPACE("database.offliningTablespace"),
    ASM_QUERYING_EXTENT_MAP("asm.queryingExtentMap"),
    PLATFORM_RMAN_UNCATALOGUING_FILE_SET("platform.rman.uncataloguingFileSet"),
    PLATFORM_RMAN_ERROR("platform.rman.error"),
    DATABASE_ATTEMPTING_RECONNECT("database.attemptingReconnect"),
    ASM_HEADER_IO_EXCEPTION("asm.header.ioException"),
    DATABASE_RECOVERY_ARCHIVED_LOG_NOT_FOUND("database.recovery.archivedLogNotFound"),
    ASMLIB_DELETING_DISK("asmlib.deletingDisk"),
    PLATFORM_RMAN_RESTORING_FILE("platform.rman.restoringFile"),
    /**
     * The semicolon after this constant ends the list; a new constant goes before it, after a
     * comma. Appending here rather than inserting keeps the ordinal() of every existing constant
     * unchanged.
     */
    DATABASE_ENABLING_REDO_APPLY_REAL_TIME("database.enablingRedoApply.realTime");
    /**
     * Dotted property name for this constant, final and set once by the constructor, so a
     * constant's key cannot change at run time.
     */
    private final String key;

    /**
     * Enum constructors are implicitly private, so only the constant declarations above call this,
     * each passing its own string literal.
     */
    MsgKey(String key) {
        this.key = key;
    }

    /**
     * Returns the stored key unchanged, for example "asm.mountingDiskGroup" for
     * ASM_MOUNTING_DISK_GROUP, which makes it the inverse of parseKey.
     */
    public String getPropertyName() {
        return this.key;
    }

    /**
     * Maps a property name back to its constant by linear search, so each call costs one pass over
     * all constants, and values() builds a fresh array every time. Matching is exact and
     * case-sensitive: parseKey("jdbc.cannotConnect") returns JDBC_CANNOT_CONNECT, but
     * "JDBC.cannotConnect" or a key with a trailing space throws.
     */
    public static MsgKey parseKey(String key) {
        // Walks the constants in declaration order and returns on the first match, so if two
        // constants ever shared a key, the one declared earlier would win.
        for (MsgKey p : MsgKey.values()) {
            // Calling equals on the stored key rather than on the argument means a null argument
            // matches nothing instead of failing here, and the call ends in the exception below
            // with the text "key null".
            if (p.key.equals(key))
                return p;
        }
        // An unknown key is treated as a caller error, not an empty result: there is no null or
        // default return, so callers passing free-form input must catch IllegalArgumentException.
        // The message names the enum's fully qualified class and repeats the key that failed.
        throw new IllegalArgumentException("No enum found in " + MsgKey.class.getName() + " for key " + key);
    }
}
