/*
 * Describes a non-thin OCI connection whose SID, Oracle home, database name and OS user all come
 * from an `OracleEnvironment`. `createConnection` loads the Oracle driver through the thread's
 * context class loader and connects with a fixed URL that holds no user or password. When
 * sys-privileged, it first works out which internal logon to request. Subclasses only decide
 * `isRemote`, which `OracleConnectionFactory` uses to choose a local or remote JVM launcher.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Version;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OracleShellExecutor;
import com.soltevo.oracle.platform.SQLPlusExecutor;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public abstract class OCIJDBCDescriptor extends JDBCDescriptor
{
    private OracleEnvironment oracleEnvironment;
    private static final NALogger logger = NALogger.getLogger();

    protected OCIJDBCDescriptor(OracleEnvironment oracleEnvironment, boolean connectAsSysPrivileged)
    {
        super(connectAsSysPrivileged);
        this.oracleEnvironment = oracleEnvironment;
    }

    public String getDatabaseName()
    {
        return oracleEnvironment.getDatabaseName();
    }

    private String getConnectPreviledge()
    {
        String previledge;
        logger.internal("Checking connection previledge for SID: %s", this.oracleEnvironment.getSID());
        if (!(oracleEnvironment.getSID().startsWith("+")))
        {
            previledge = "sysdba";
        }
        else
        {
            // ASM instances (SID starting with "+") use sysasm from 11.2 onwards
            OracleShellExecutor oracleShellExecutor = new OracleShellExecutor(ShellExecutorFactory.createShellExecutor(),
                    oracleEnvironment.getOracleHome(), oracleEnvironment.getSID());
            SQLPlusExecutor sqlPlusExecutor = new SQLPlusExecutor(oracleShellExecutor);
            String oracleVersion = sqlPlusExecutor.getFullVersion();
            Version minRequiredVersion = new Version("11.2.0.0");
            if (minRequiredVersion.isLessThanOrEqualTo(new Version(oracleVersion)))
            {
                previledge = "sysasm";
            }
            else
            {
                previledge = "sysdba";
            }
        }
        return previledge;
    }

    @Override
    protected Connection createConnection() throws SQLException
    {

        try
        {
            Properties props = new Properties();
            // Without sys privilege the properties stay empty, so no logon role is requested.
            if (isConnectAsSysPrivileged())
            {
                String previledge = getConnectPreviledge();
                logger.internal("Previledge:%s", previledge);
                props.put("internal_logon", previledge);
            }
            
            logger.internal("Oracle home is : " + oracleEnvironment.getOracleHome() 
                    + " and SID is : " + oracleEnvironment.getSID());
            
            logger.internal("Classpath is : " + System.getProperty("java.class.path"));
            Thread.currentThread().getContextClassLoader().loadClass("java.sql.DriverManager");
            
            // The driver comes from whatever loader the current thread has set as context loader,
            // and is called directly rather than through `DriverManager` lookup.
            Class<?> oracleDriverClass = Thread.currentThread().getContextClassLoader()
                    .loadClass("oracle.jdbc.driver.OracleDriver");

            Driver oracleDriver = (Driver) oracleDriverClass.newInstance();
            return oracleDriver.connect(getJDBCURL(), props);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (SecurityException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getJDBCURL()
    {
        return "jdbc:oracle:oci:/@";
    }

    @Override
    protected String getPasswordlessJDBCURL()
    {
        // The URL carries no password, so it serves unchanged for error messages.
        return getJDBCURL();
    }

    @Override
    public boolean isThin()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getJDBCURL();
    }

    public OracleEnvironment getOracleEnvironment()
    {
        return oracleEnvironment;
    }

    @Override
    protected String getDatabaseIdentifier()
    {
        return getSID();
    }

    public String getSID()
    {
        return oracleEnvironment.getSID();
    }

    /**
     * `OracleConnectionFactory` casts to the local or remote subclass according to this value, so
     * it must match the concrete class.
     */
    public abstract boolean isRemote();

    public File getOracleHome()
    {
        return oracleEnvironment.getOracleHome();
    }

    @Override
    public String getUsername()
    {
        // The OS user of the environment, not a database account, is reported as the user name;
        // the remote launcher also uses it.
        return oracleEnvironment.getOsUser();
    }
}
