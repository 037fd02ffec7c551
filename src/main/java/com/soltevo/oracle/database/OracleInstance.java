package com.soltevo.oracle.database;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.JDBCTemplate;
import com.soltevo.oracle.jdbc.OracleConnectionFactory;
import com.soltevo.oracle.jdbc.SoftConnection;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope: each bean holds its own connection, JDBC template and cached RAC flag.
 * Subclasses decide isLocal.
 */
@Component
@Scope("prototype")
public abstract class OracleInstance {
	private static final NALogger logger = NALogger.getLogger();
	
	private JDBCDescriptor jdbcDescriptor;
	private OracleEnvironment oracleEnvironment;
	/**
	 * Null means not yet queried. After the first query the value is kept and never refreshed.
	 */
	private Boolean isPartOfRAC;  // cache RAC state for this instance
	private SoftConnection connection;
	private JDBCTemplate jdbcTemplate;
	
	@Autowired
	private OraclePlatform oraclePlatform;
	
	@Autowired
	protected OracleConnectionFactory oracleConnectionFactory;
	
	private String hostname;

	protected void init() {
		
	}
	protected void setOracleConnectionFactory(OracleConnectionFactory oracleConnectionFactory) {
		this.oracleConnectionFactory = oracleConnectionFactory;
	}

	protected void setOraclePlatform(OraclePlatform oraclePlatform) {
		this.oraclePlatform = oraclePlatform;
	}

	protected OraclePlatform getOraclePlatform() {
		return oraclePlatform;
	}
	
	protected void setJDBCDescriptor(JDBCDescriptor jdbcDescriptor) {
		this.jdbcDescriptor = jdbcDescriptor;
	}

	protected void setOracleEnvironment(OracleEnvironment oracleEnvironment) {
		this.oracleEnvironment = oracleEnvironment;
	}
	
	public OracleEnvironment getOracleEnvironment() {
		return oracleEnvironment;
	}
	
	protected void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	protected JDBCDescriptor getJDBCDescriptor() {
		return jdbcDescriptor;
	}
	
	public String getSID() {
		return getOracleEnvironment().getSID();
	}
	
	public abstract boolean isLocal();
	
	public boolean isRemote() {
		return !isLocal();
	}

	public JDBCTemplate getJDBCTemplate() {
		// Built once over the connection open at that moment. It is rebuilt only after
		// destroyConnection clears it.
		if (jdbcTemplate == null) {
			jdbcTemplate = new JDBCTemplate(getOpenConnection());
		}
		return jdbcTemplate;
	}
	
	/**
	 * Get the live connection used by this class, creating it or reopening it if necessary.
	 * In general, getJDBCTemplate() should be used; this method is provided only when the
	 * connection is needed directly.
	 * @return the open connection
	 */
	public synchronized SoftConnection getOpenConnection() {
		// Synchronized, so concurrent callers share a single connection. A closed connection is
		// reopened rather than replaced, so an existing template keeps using the same object.
		if (connection == null) {
			logger.internal("Opening connection for JDBC descriptor %s", jdbcDescriptor);
			connection = oracleConnectionFactory.createSoftConnection(jdbcDescriptor);
		}
		if (connection.isClosed()) {
			logger.internal("Reopening connection for JDBC descriptor %s", jdbcDescriptor);
			connection.open();
		}
		return connection;
	}

	public void closeConnection() {
		// Keeps the connection object so that getOpenConnection can reopen it later.
		if (connection != null && !connection.isClosed()) {
			logger.internal("Closing connection for JDBC descriptor %s", jdbcDescriptor);
			connection.close();
		}
	}
	
	/**
	 * Clears both fields, so the next use creates a new connection and a new template.
	 */
	@PreDestroy
	public void destroyConnection() {
		if (connection != null) {
			logger.internal("Destroying connection for JDBC descriptor %s", jdbcDescriptor);
			connection.destroy();
			connection = null;
			jdbcTemplate = null;
		}
	}

	/**
	 * Queries a string representing the version of the database instance.
	 * @return A string representing the database version.
	 */
	public String queryVersion() {
		return getJDBCTemplate().queryForString("select version from v$instance");
	}
	
	/**
	 * Retrieves the named parameter from the v$parameter view.
	 * @param name The parameter name.
	 * @return The parameter value.
	 */
	public String queryParameter(String name) {
		// v$parameter stores names in lower case, so the caller's case does not matter.
		return getJDBCTemplate().queryForString("select value from v$parameter where name = lower(?)", name);
	}

	/**
	 * Returns true if the cluster_database parameter of this instance is true.
	 */
	public boolean isPartOfRAC() {
		if (isPartOfRAC == null) {
			// Null or any value other than "true", in any case, counts as not RAC.
			isPartOfRAC = "true".equalsIgnoreCase(queryParameter("cluster_database"));
		}
		return isPartOfRAC;
	}
}
