-- Stand-in Oracle host: the rows a run starts from. Each instance gets a schema of views made
-- from instance.sql (the path is the store server's, which runs in the project's root).
INSERT INTO STANDIN.INSTANCES(SID, DB_NAME, DB_UNIQUE_NAME, VERSION, STATUS) VALUES
    ('ORCL', 'ORCL', 'ORCL', '11.2.0.4.0', 'SHUTDOWN'),
    ('+ASM', '+ASM', '+ASM', '11.2.0.4.0', 'STARTED');
-- A two-node RAC database; both nodes are this machine under other names.
INSERT INTO STANDIN.INSTANCES(SID, INST_ID, DB_NAME, DB_UNIQUE_NAME, HOST_NAME, STATUS) VALUES
    ('RAC1', 1, 'RACDB', 'RACDB', 'node1', 'OPEN'),
    ('RAC2', 2, 'RACDB', 'RACDB', 'node2', 'SHUTDOWN');
INSERT INTO STANDIN.LISTENERS(NAME, HOST, PORT) VALUES ('LISTENER', 'localhost', 1521);

CREATE SCHEMA "ORCL";
SET SCHEMA "ORCL";
RUNSCRIPT FROM 'stubs/instance.sql';
INSERT INTO V$DATABASE(NAME, DB_UNIQUE_NAME, DBID) VALUES ('ORCL', 'ORCL', 1234567890);
INSERT INTO V$PARAMETER VALUES ('db_name', 'ORCL'), ('db_unique_name', 'ORCL'), ('cluster_database', 'FALSE');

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
