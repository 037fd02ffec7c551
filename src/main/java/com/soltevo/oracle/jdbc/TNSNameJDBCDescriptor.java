package com.soltevo.oracle.jdbc;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

/**
 * This is the concrete implementation of the JDBCDescriptor for thin
 * connections addressed by a TNS name.
 *
 */
public class TNSNameJDBCDescriptor extends JDBCDescriptor {
	private static final NALogger logger = NALogger.getLogger();
	
	private String tnsName;
	private String username;
	private String password;
	private OracleEnvironment oracleEnvironment;
	private File tnsAdminDirectory;
	
	/**
	 * Constructs a new TNSNameJDBCDescriptor with the given parameters.
	 * @param oracleEnvironment The OracleEnvironment object 
	 * @param tnsName The TNS name used to connect to the database.
	 * @param username The username used to connect to the database.
	 * @param password The password used to connect to the database.
	 */
	public TNSNameJDBCDescriptor(OracleEnvironment oracleEnvironment, String tnsName, String username, String password) {
		super(false);
		this.oracleEnvironment = oracleEnvironment;
		this.tnsName = tnsName;
		this.username = username;
		this.password = password;
		// Throws OracleException when no tnsnames.ora is found, so a descriptor is never built
		// without a directory. It runs last because it reads oracleEnvironment and tnsName.
		initTNSAdminDirectory();
	}

	public String getTNSName() {
		return tnsName;
	}
	
	@Override
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	@Override
	protected String getJDBCURL() {
		// Embeds the password. getPasswordlessJDBCURL gives the same shape with the password
		// masked.
		return String.format("jdbc:oracle:thin:%s/%s@%s", username, password, tnsName);
	}
	
	@Override
	protected String getPasswordlessJDBCURL() {
		return String.format("jdbc:oracle:thin:%s/XXXXXXXX@%s", username, tnsName);
	}
	
	/**
	 * The system property is JVM-wide, so the directory set by the descriptor that connected last
	 * stays in effect for the whole process.
	 */
	@Override
	protected Connection createConnection() throws SQLException {
		// Points the thin driver at the directory holding tnsnames.ora before connecting.
		System.setProperty("oracle.net.tns_admin", tnsAdminDirectory.getAbsolutePath());
		
		OracleDataSource oracleDataSource = new OracleDataSource();
		oracleDataSource.setURL(getJDBCURL());
		return oracleDataSource.getConnection();
	}
	
	/*
	 * Initializes the TNSAdminDirectory for this process.
	 * 
	 * If the environment variable TNS_ADMIN is set and there is 
	 * a tnsnames.ora file there, use that.
	 * 
	 * Otherwise, use the default location in the $ORACLE_HOME/network/admin directory.  
	 * 
	 * If neither of these alternatives is set up correctly, we'll throw an error.
	 */
	private void initTNSAdminDirectory() {
		String tnsAdminEnvVar = System.getenv("TNS_ADMIN");

		File envTNSAdminDirectory = null;
		// An empty TNS_ADMIN counts as unset.
		if(!StringUtils.isEmpty(tnsAdminEnvVar)) {
			envTNSAdminDirectory = new File(tnsAdminEnvVar);
		}
		
		// Built even when TNS_ADMIN wins, so the error message can name both paths.
		File defaultOracleHomeTNSAdminDirectory = new File(new File(oracleEnvironment.getOracleHome(), "network"), "admin");
		
		File envTNSNamesFile = null;
		if(envTNSAdminDirectory != null) {
			envTNSNamesFile = new File(envTNSAdminDirectory, "tnsnames.ora");
			// A TNS_ADMIN directory without tnsnames.ora falls through to ORACLE_HOME.
			if(envTNSNamesFile.exists()) {
				this.tnsAdminDirectory = envTNSAdminDirectory;
				logger.internal("Using tnsnames.ora location %s via TNS_ADMIN environment variable.", envTNSNamesFile.getAbsolutePath());
				return;
			}
		}
		
		File defaultOracleHomeTNSnamesFile = new File(defaultOracleHomeTNSAdminDirectory,"tnsnames.ora");
		if(defaultOracleHomeTNSnamesFile.exists()) {
			this.tnsAdminDirectory = defaultOracleHomeTNSAdminDirectory;
			logger.internal("Using tnsnames.ora location %s via ORACLE_HOME.", defaultOracleHomeTNSnamesFile.getAbsolutePath());
			return;
		}
		
		// Without TNS_ADMIN, only the ORACLE_HOME path is reported. Otherwise both paths are.
		if(envTNSAdminDirectory == null) {
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.JDBC_CANNOT_LOCATE_T_N_S_NAMES_FILE_NO_T_N_S_ADMIN_ENV_VAR, tnsName, defaultOracleHomeTNSnamesFile));
		} else {
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.JDBC_CANNOT_LOCATE_T_N_S_NAMES_FILE, tnsName, envTNSNamesFile, defaultOracleHomeTNSnamesFile));
		}
	}
	
	@Override
	protected String getDatabaseIdentifier() {
		// Used as the database name in OracleException messages.
		return tnsName;
	}
	
	@Override
	public boolean isThin() {
		return true;
	}
}
