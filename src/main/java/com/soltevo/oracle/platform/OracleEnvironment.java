package com.soltevo.oracle.platform;

import java.io.File;
import java.io.Serializable;

/**
 * The OracleEnvironment contains the needed environment variables that Oracle binaries require.
 */
public class OracleEnvironment implements Serializable
{
    /**
     * All fields are String or File, which are both Serializable, so instances serialize without
     * extra handling.
     */
    private String sid;
    private String databaseName;
    private String osUser;
    private File oracleHome;

    /**
     * Builds from an oratab entry, so the identifier becomes the SID and both OS user and database
     * name stay null.
     */
    OracleEnvironment(DatabaseRegistration databaseRegistration)
    {
        this(databaseRegistration.getOracleHome(), null, databaseRegistration.getIdentifier(), null);
    }

    /**
     * Build with all values.
     * 
     * @param oracleHome  Oracle home
     * @param osUser      Oracle OS user
     * @param sid         Oracle SID
     * @param databaseName Oracle database name
     */
    public OracleEnvironment(File oracleHome, String osUser, String sid, String databaseName)
    {
        this.sid = sid;
        this.databaseName = databaseName;
        this.osUser = osUser;
        this.oracleHome = oracleHome;
    }

    /**
     * Build without a sid and databaseName.
     * 
     * @param oracleHome Oracle home
     * @param osUser     Oracle OS user
     */
    public OracleEnvironment(File oracleHome, String osUser)
    {
        this(oracleHome, osUser, null, null);
    }

    public String getSID()
    {
        return sid;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getOsUser()
    {
        return osUser;
    }

    public File getOracleHome()
    {
        return oracleHome;
    }

    @Override
    public String toString()
    {
        // Labels match the Oracle environment variable names. Unset values print as "null".
        return String.format("ORACLE_HOME=%s, ORACLE_SID=%s, DBNAME=%s, USER=%s", oracleHome, sid, databaseName,
                osUser);
    }

}
