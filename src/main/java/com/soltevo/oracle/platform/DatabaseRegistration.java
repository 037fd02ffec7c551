/*
 * Holds one oratab entry as three mutable fields: a database identifier, an Oracle home directory
 * and a start-on-boot flag. The constructor sets all three, and the setters can change any of
 * them. toFileLine turns the current values back into the colon-separated text of a line in that
 * file.
 */
package com.soltevo.oracle.platform;

import java.io.File;

/**
 * The DatabaseRegistration represents the state in the /etc/oratab file.
 */
public class DatabaseRegistration
{

    private String identifier;
    private File oracleHome;
    private boolean startOnBoot;

    public DatabaseRegistration(String identifier, File oracleHome, boolean startOnBoot)
    {
        this.identifier = identifier;
        this.oracleHome = oracleHome;
        this.startOnBoot = startOnBoot;
    }

    public File getOracleHome()
    {
        return oracleHome;
    }

    public void setOracleHome(File oracleHome)
    {
        this.oracleHome = oracleHome;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public boolean isStartOnBoot()
    {
        return startOnBoot;
    }

    public void setStartOnBoot(boolean startOnBoot)
    {
        this.startOnBoot = startOnBoot;
    }

    /**
     * Render this registration as a line in the oratab file.
     * 
     * @return A formatted oratab line.
     */
    public String toFileLine()
    {
        // The flag is written as Y or N and the home as its File path. For example, identifier
        // ORCL, home /u01/app/oracle and true give "ORCL:/u01/app/oracle:Y"; a null field prints
        // as "null".
        return String.format("%s:%s:%s", identifier, oracleHome, startOnBoot ? "Y" : "N");
    }

    @Override
    public String toString()
    {
        // Unlike toFileLine, this shows the flag as true/false and puts the home first, so its
        // text cannot be written back into the file.
        return String.format("oracleHome: %s, identifier: %s, startOnBoot: %s", oracleHome, identifier, startOnBoot);
    }

}
