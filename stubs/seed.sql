-- Stand-in Oracle host: the rows a run starts from. Each instance gets a schema of views made
-- from instance.sql (paths are relative to the project's root).
INSERT INTO STANDIN.INSTANCES(SID, DB_NAME, DB_UNIQUE_NAME, VERSION, STATUS) VALUES
    ('ORCL', 'ORCL', 'ORCL', '11.2.0.4.0', 'SHUTDOWN'),
    ('+ASM', '+ASM', '+ASM', '11.2.0.4.0', 'STARTED');
-- A two-node RAC database; both nodes are this machine under other names.
INSERT INTO STANDIN.INSTANCES(SID, INST_ID, DB_NAME, DB_UNIQUE_NAME, HOST_NAME, STATUS) VALUES
    ('RAC1', 1, 'RACDB', 'RACDB', 'node1', 'OPEN'),
    ('RAC2', 2, 'RACDB', 'RACDB', 'node2', 'SHUTDOWN');
INSERT INTO STANDIN.LISTENERS(NAME, HOST, PORT) VALUES ('LISTENER', 'localhost', 1521),
    ('LISTENER_NODE1', 'node1', 1521), ('LISTENER_NODE2', 'node2', 1521);

CREATE SCHEMA "ORCL";
SET SCHEMA "ORCL";
RUNSCRIPT FROM 'stubs/instance.sql';
INSERT INTO V$DATABASE(NAME, DB_UNIQUE_NAME, DBID) VALUES ('ORCL', 'ORCL', 1234567890);
INSERT INTO V$PARAMETER VALUES ('db_name', 'ORCL'), ('db_unique_name', 'ORCL'), ('cluster_database', 'FALSE');
INSERT INTO V$TABLESPACE VALUES (0, 'SYSTEM'), (4, 'USERS');
INSERT INTO DBA_TABLESPACES(TABLESPACE_NAME) VALUES ('SYSTEM'), ('USERS');
INSERT INTO V$DATAFILE(FILE#, NAME, TS#) VALUES (1, '/u01/oradata/ORCL/system01.dbf', 0),
    (4, '/u01/oradata/ORCL/users01.dbf', 4);
INSERT INTO V$BACKUP(FILE#) VALUES (1), (4);
INSERT INTO V$LOGFILE VALUES (1, '/u01/oradata/ORCL/redo01.log'), (2, '/u01/oradata/ORCL/redo02.log');
INSERT INTO V$DATABASE_INCARNATION VALUES (1, 1, TIMESTAMP '2023-01-01 00:00:00', 'PARENT'),
    (2, 1, TIMESTAMP '2024-01-01 00:00:00', 'CURRENT');
INSERT INTO V$ARCHIVE_DEST_STATUS VALUES ('LOG_ARCHIVE_DEST_1', 'VALID', 'LOCAL', 'IDLE');

CREATE SCHEMA "+ASM";
SET SCHEMA "+ASM";
RUNSCRIPT FROM 'stubs/instance.sql';
INSERT INTO V$PARAMETER VALUES ('asm_diskstring', ''), ('cluster_database', 'FALSE');

CREATE SCHEMA "RAC1";
SET SCHEMA "RAC1";
RUNSCRIPT FROM 'stubs/instance.sql';
INSERT INTO V$DATABASE(NAME, DB_UNIQUE_NAME, DBID, OPEN_MODE) VALUES ('RACDB', 'RACDB', 987654321, 'READ WRITE');
INSERT INTO V$PARAMETER VALUES ('db_name', 'RACDB'), ('db_unique_name', 'RACDB'), ('cluster_database', 'TRUE');

CREATE SCHEMA "RAC2";
SET SCHEMA "RAC2";
RUNSCRIPT FROM 'stubs/instance.sql';
INSERT INTO V$DATABASE(NAME, DB_UNIQUE_NAME, DBID) VALUES ('RACDB', 'RACDB', 987654321);
INSERT INTO V$PARAMETER VALUES ('db_name', 'RACDB'), ('db_unique_name', 'RACDB'), ('cluster_database', 'TRUE');

-- ASM: the local instance's disk groups, DATA mounted and FRA dismounted (group number 0, as
-- Oracle shows one). DATA holds ORCL's system-made directories and files, a user alias of a
-- datafile and two dne__ directories. PARENT_INDEX and REFERENCE_INDEX are (group << 24) + entry,
-- a group's root being entry 0; a file's REFERENCE_INDEX is its group's last entry, a directory's
-- FILE_NUMBER 4294967295.
SET SCHEMA "+ASM";
INSERT INTO GV$ASM_DISKGROUP(NAME, GROUP_NUMBER, TYPE, STATE) VALUES ('DATA', 1, 'EXTERN', 'MOUNTED'),
    ('FRA', 0, 'NORMAL', 'DISMOUNTED');
INSERT INTO V$ASM_ALIAS VALUES ('ORCL', 1, 4294967295, 16777216, 16777217, 'Y', 'Y'),
    ('DATAFILE', 1, 4294967295, 16777217, 16777218, 'Y', 'Y'),
    ('CONTROLFILE', 1, 4294967295, 16777217, 16777219, 'Y', 'Y'),
    ('SYSTEM.256.1000000001', 1, 256, 16777218, 33554431, 'N', 'Y'),
    ('USERS.259.1000000005', 1, 259, 16777218, 33554431, 'N', 'Y'),
    ('Current.257.1000000003', 1, 257, 16777219, 33554431, 'N', 'Y'),
    ('users01.dbf', 1, 259, 16777217, 33554431, 'N', 'N'),
    ('dne__1_2', 1, 4294967295, 16777216, 16777220, 'Y', 'N'),
    ('dne__3_4', 1, 4294967295, 16777217, 16777221, 'Y', 'N');
INSERT INTO V$ASM_FILE VALUES (1, 256, 1000000001, 'UNPROT', 'DATAFILE'), (1, 257, 1000000003, 'UNPROT', 'CONTROLFILE'),
    (1, 259, 1000000005, 'UNPROT', 'DATAFILE');
INSERT INTO V$ASM_DISK VALUES
    (1, 0, 16777216, 'DATA_0000', 'ORCL:DATA1', 10240, 4096, 'ASM Library - Generic Linux, version 2.0.4 (KABI_V2)', 'NORMAL', 'Y'),
    (1, 1, 16777217, 'DATA_0001', 'ORCL:DATA2', 10240, 6144, 'ASM Library - Generic Linux, version 2.0.4 (KABI_V2)', 'NORMAL', 'N');
INSERT INTO V$ASM_VOLUME VALUES (1, 'ACFSVOL', 1024, 1, 'ENABLED', '/dev/asm/acfsvol-123', '/u02/acfs'),
    (1, 'SPAREVOL', 512, 2, 'ENABLED', '/dev/asm/sparevol-123', NULL);
-- The extents of SYSTEM.256.1000000001, compound number (1 << 24) + 256, over both disks.
INSERT INTO X$KFFXP VALUES (16777472, 0, 0, 40, 1), (16777472, 1, 1, 12, 1), (16777472, 2, 0, 41, 4);

-- The Windows host (reg, sc, oradim): the stand-in home's key (Store.reset fills in its
-- ORACLE_HOME) with ORCL registered, and ORCL's service.
INSERT INTO STANDIN.REGISTRY(KEY_PATH, NAME, DATA) VALUES
    ('HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE', 'inst_loc', 'C:\Program Files\Oracle\Inventory'),
    ('HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_OraDb11g_home1', 'ORACLE_HOME', NULL),
    ('HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_OraDb11g_home1', 'ORACLE_HOME_NAME', 'OraDb11g_home1'),
    ('HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_OraDb11g_home1', 'ORA_ORCL_AUTOSTART', 'FALSE');
INSERT INTO STANDIN.SERVICES(NAME, STATE) VALUES ('OracleServiceORCL', 'STOPPED');

-- ORCL's redo, thread 1: sequences 1-3 archived (as log_archive_dest_1 LOCATION=/u01/arch/ORCL and
-- log_archive_format %t_%s_%r.arc name them, %r the resetlogs id of 2024-01-01), 3 and 4 online in
-- groups 1 and 2, 4 current.
SET SCHEMA "ORCL";
INSERT INTO V$ARCHIVED_LOG(NAME, SEQUENCE#, FIRST_CHANGE#, FIRST_TIME, NEXT_CHANGE#, NEXT_TIME) VALUES
    ('/u01/arch/ORCL/1_1_1157068800.arc', 1, 1000, TIMESTAMP '2024-01-02 00:00:00', 2000, TIMESTAMP '2024-01-02 01:00:00'),
    ('/u01/arch/ORCL/1_2_1157068800.arc', 2, 2000, TIMESTAMP '2024-01-02 01:00:00', 3000, TIMESTAMP '2024-01-02 02:00:00'),
    ('/u01/arch/ORCL/1_3_1157068800.arc', 3, 3000, TIMESTAMP '2024-01-02 02:00:00', 4000, TIMESTAMP '2024-01-02 03:00:00');
INSERT INTO V$LOG(GROUP#, SEQUENCE#, STATUS, FIRST_CHANGE#, FIRST_TIME, NEXT_CHANGE#, NEXT_TIME) VALUES
    (1, 3, 'INACTIVE', 3000, TIMESTAMP '2024-01-02 02:00:00', 4000, TIMESTAMP '2024-01-02 03:00:00'),
    (2, 4, 'CURRENT', 4000, TIMESTAMP '2024-01-02 03:00:00', NULL, NULL);
