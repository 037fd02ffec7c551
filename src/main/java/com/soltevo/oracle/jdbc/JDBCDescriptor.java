/*
 * Describes how to reach an Oracle database: whether to connect with system privilege, the URL
 * with and without credentials, an identifier and user name, and how to make the
 * `java.sql.Connection`.
 */
package com.soltevo.oracle.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class JDBCDescriptor implements Serializable
{
    private boolean connectAsSysPrivileged;
    
    protected JDBCDescriptor(boolean connectAsSysPrivileged)
    {
        this.connectAsSysPrivileged = connectAsSysPrivileged;
    }
    
    public boolean isConnectAsSysPrivileged()
    {
        return connectAsSysPrivileged;
    }
    
    protected abstract String getDatabaseIdentifier();
    
    protected abstract Connection createConnection() throws SQLException;

    public abstract boolean isThin();

    protected abstract String getJDBCURL();
    
    /**
     * Used in connection-failure messages in place of `getJDBCURL`.
     */
    protected abstract String getPasswordlessJDBCURL();

    public abstract String getUsername();
}
