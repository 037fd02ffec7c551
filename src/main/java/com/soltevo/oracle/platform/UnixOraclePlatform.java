/*
 * Unix version of the Oracle platform, which keeps database registrations in /etc/oratab, places
 * database files under the home's dbs directory and runs commands as the environment's OS user.
 * Discovery looks up the oratab entry for a SID and database name, then takes the owner of that
 * home's bin/sqlplus as the OS user.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.platform.OperatingSystem;

import java.io.File;
import java.util.Collection;

class UnixOraclePlatform extends OraclePlatform {
    private OperatingSystem operatingSystem;

    UnixOraclePlatform(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public File getOratabFileLocation() {
        return new File("/etc/oratab");
    }

    @Override
    public void addDatabaseRegistration(DatabaseRegistration databaseRegistration) {
        getOratabFile().addDatabaseRegistration(databaseRegistration);
    }

    @Override
    public Collection<DatabaseRegistration> getDatabaseRegistrations() {
        return getOratabFile().getDatabaseRegistrations();
    }

    @Override
    public void removeDatabaseRegistration(String sid) {
        getOratabFile().removeDatabaseRegistration(sid);
    }

    @Override
    public OracleShellExecutor createOracleShellExecutor(OracleEnvironment oracleEnvironment) {
        return createOracleShellExecutor(oracleEnvironment, ShellExecutorFactory.createUserSwitchingShellExecutor(oracleEnvironment.getOsUser()));
    }

    /**
     * A new OratabFile is built on each call, so no parsed state is kept and every read or change
     * goes back to the file.
     */
    private OratabFile getOratabFile() {
        return new OratabFile(getOratabFileLocation());
    }

    @Override
    public File getDatabasesSubDirectory(File oracleHome) {
        return new File(oracleHome, "dbs");
    }

    @Override
    public File getPwFile(File oracleHome, String sid) {
        // For SID PROD1 and home /u01/db this gives /u01/db/dbs/orapwPROD1.
        return new File(getDatabasesSubDirectory(oracleHome), "orapw" + sid);
    }

    @Override
    protected OracleEnvironment doDiscoverOracleEnvironment(String sid, String databaseName) {
        DatabaseRegistration dbRegistration = getOratabFile().lookupDatabaseRegistration(sid, databaseName);
        File oracleHome = dbRegistration.getOracleHome();
        File sqlPlusFile = new File(oracleHome, "bin/sqlplus");
        // The owner of the sqlplus binary becomes the OS user that later executors switch to.
        String sqlplusOwner = operatingSystem.getFileSecurityDescriptor(sqlPlusFile).getFileOwner().getUser().getName();
        return new OracleEnvironment(oracleHome, sqlplusOwner, sid, databaseName);
    }

}
