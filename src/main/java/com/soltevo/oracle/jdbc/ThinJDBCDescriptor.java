package com.soltevo.oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

/**
 * A JDBCDescriptor stores values necessary for creating a JDBC connection, includes creating the
 * connection.
 */
public class ThinJDBCDescriptor extends JDBCDescriptor {

    private String username;
    private String password;
    private String host;
    private String sid;
    private int port;

    /**
     * Creates an immutable descriptor for a thin JDBC connection to an Oracle database.
     * @param username the username
     * @param password the password
     * @param host the database host
     * @param sid the database SID
     * @param port the port
     * @param connectAsSysPrivileged whether or not to connect with SYSDBA privileges
     */
    public ThinJDBCDescriptor(String username, String password, String host, String sid, int port, boolean connectAsSysPrivileged) {
        super(connectAsSysPrivileged);
        this.username = username;
        this.password = password;
        this.host = host;
        this.sid = sid;
        this.port = port;
    }

    /**
     * Builds an Oracle Net connect descriptor from host, port and SID; with "db1", 1521 and "ORCL"
     * it gives "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = db1)(PORT =
     * 1521)))(CONNECT_DATA = (SID = ORCL)))". A null host or SID is written as "null".
     */
    public String toNetServicesString() {
        return String.format("(DESCRIPTION = "
                + "(ADDRESS_LIST = "
                + "(ADDRESS = (PROTOCOL = TCP)(HOST = %s)(PORT = %d)))"
                + "(CONNECT_DATA = (SID = %s)))", host, port, sid);
    }

    @Override
    protected String getJDBCURL() {
        return String.format("jdbc:oracle:thin:%s/%s@%s", username, password, toNetServicesString());
    }

    @Override
    protected String getPasswordlessJDBCURL() {
        // Same shape as getJDBCURL, but the password is replaced by a fixed mask, so this form can
        // be logged.
        return String.format("jdbc:oracle:thin:%s/XXXXXXXX@%s", username, toNetServicesString());
    }

    /**
     * Creates the JDBC connection using the values from this JDBCDescriptor
     * @return a valid JDBC connection
     * @throws SQLException if the connection could not be created
     */
    @Override
    protected Connection createConnection() throws SQLException {
        // URL and properties must be set before getConnection, because the data source reads them
        // when it connects.
        OracleDataSource oracleDataSource = new OracleDataSource();
        oracleDataSource.setURL(getJDBCURL());

        Properties properties = new Properties();
        if (isConnectAsSysPrivileged()) {
            // Requests a SYSDBA session. Without the flag the properties stay empty and a normal
            // logon is made.
            properties.put("internal_logon", "sysdba");
        }

        oracleDataSource.setConnectionProperties(properties);
        // With caching off, each call opens a new physical connection.
        oracleDataSource.setConnectionCachingEnabled(false);
        return oracleDataSource.getConnection();
    }


    @Override
    protected String getDatabaseIdentifier() {
        // For thin descriptors the SID doubles as the database identifier.
        return sid;
    }

    /**
     * Returns an indication of the type of JDBC driver specified by this JDBCDescriptor
     * @return <code>true</code> in this case, indicating that the JDBC driver is a thin driver.
     */
    @Override
    public boolean isThin() {
        return true;
    }


    @Override
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Uses the masked URL, so printing a descriptor never shows the password.
        return getPasswordlessJDBCURL();
    }
}
