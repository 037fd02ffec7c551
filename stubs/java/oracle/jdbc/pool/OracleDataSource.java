package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in for Oracle's thin data source oracle.jdbc.pool.OracleDataSource (ojdbc8), with the
 * members the library calls (ThinJDBCDescriptor, TNSNameJDBCDescriptor): it connects to its URL
 * with its connection properties through the stand-in OracleDriver, which answers from the store.
 */
public class OracleDataSource {

    private String url;

    private final Properties connectionProperties = new Properties();

    public OracleDataSource() throws SQLException {
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setConnectionProperties(Properties properties) throws SQLException {
        connectionProperties.clear();
        if (properties != null) {
            connectionProperties.putAll(properties);
        }
    }

    /** The stand-in keeps no connection cache: each call opens a new connection, as with false. */
    public void setConnectionCachingEnabled(boolean enabled) throws SQLException {
    }

    public Connection getConnection() throws SQLException {
        Connection connection = url == null ? null : new OracleDriver().connect(url, connectionProperties);
        if (connection == null) {
            throw new SQLException("Invalid Oracle URL specified: OracleDataSource.makeURL", "99999", 17067);
        }
        return connection;
    }
}
