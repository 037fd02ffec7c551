package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.windows.OperatingSystemImpl;

import java.io.File;
import java.util.Collection;

/**
 * Base for the platform-specific Oracle helpers. Subclasses supply the registration store and
 * directory layout, while the file names derived from them are shared here.
 */
public abstract class OraclePlatform {
	protected static NALogger logger = NALogger.getLogger();

	/**
	 * Windows is tested first, and its branch casts to the Windows OperatingSystemImpl, so any
	 * other OperatingSystem reporting Windows would fail with ClassCastException. "sunos" is an
	 * exact, case-sensitive match, and every other platform falls through to the Unix variant.
	 */
	public static OraclePlatform createInstance(OperatingSystem operatingSystem) {
		if (operatingSystem.isWindows()) {
			return new WindowsOraclePlatform((OperatingSystemImpl) operatingSystem);
		} else if ("sunos".equals(operatingSystem.getPlatform())) {
			return new SolarisOraclePlatform(operatingSystem);
		} else {
			return new UnixOraclePlatform(operatingSystem);
		}
	}

	/**
	 * Create an OracleShellExecutor configured according to the given environment.
	 * @param oracleEnvironment is the Oracle environment
	 * @return OracleShellExecutor according to the platform
	 */
	public abstract OracleShellExecutor createOracleShellExecutor(OracleEnvironment oracleEnvironment);

	/**
	 * Create an OracleShellExecutor configured according to the given environment and with the user governed by 
	 * the inner shell executor
	 * @param oracleEnvironment is the Oracle environment
	 * @param shellExecutor is the inner shell executor that its user will be the user of the interior shell executor
	 * @return OracleShellExecutor according to the platform 
	 */
	public OracleShellExecutor createOracleShellExecutor(OracleEnvironment oracleEnvironment, ShellExecutor shellExecutor) {		
		// The inner executor determines the user. A null SID leaves ORACLE_SID as the inner
		// executor already has it.
		return new OracleShellExecutor(shellExecutor, oracleEnvironment.getOracleHome(), oracleEnvironment.getSID());
	}

	/**
	 * Adds a DatabaseRegistration to the platform's database registration repository
	 * @param databaseRegistration
	 */
	public abstract void addDatabaseRegistration(DatabaseRegistration databaseRegistration);

	/**
	 * Removes a database registration
	 * @param identifier identifier of the registered database
	 */
	public abstract void removeDatabaseRegistration(String identifier);

	/**
	 * Fetches all currently registered databases on this host.
	 * @return a collection of DatabaseRegistration objects, returns an empty set if there are no databases registered.
	 */
	public abstract Collection<DatabaseRegistration> getDatabaseRegistrations();

	/**
	 * Get dbs dir in oracle home
	 * @param oracleHome Oracle home to work in
	 * @return the directory Oracle stores its database files
	 */
	public abstract File getDatabasesSubDirectory(File oracleHome);

	/**
	 * Get password file in oracle home
	 * @param oracleHome Oracle home to work in
	 * @param sid of database (like ORA11G)
	 * @return security credentials
	 */
	public abstract File getPwFile(File oracleHome, String sid);

	/**
	 * Get init file for sid in oracle home
	 * @param oracleHome Oracle home to work in
	 * @param sid of database (like ORA11G)
	 * @return parameter file
	 */
	public File getInitFile(File oracleHome, String sid) {
		// Example: SID ORA11G gives "initORA11G.ora" in the platform's database directory.
		return new File(getDatabasesSubDirectory(oracleHome), "init" + sid + ".ora");
	}

	/**
	 * Get spfile for sid in oracle home
	 * @param oracleHome Oracle home to work in
	 * @param sid of database (like ORA11G)
	 * @return server parameter file
	 */
	public File getSpFile(File oracleHome, String sid) {
		return new File(getDatabasesSubDirectory(oracleHome), "spfile" + sid + ".ora");
	}

	/**
	 * Get the plain spfile in the dbs directory of the Oracle home.
	 * @param oracleHome Oracle home to work in.
	 * @return server parameter file.
	 */
	public File getPlainSpFile(File oracleHome) {
		// Unlike the other file getters, this one always uses "dbs" under the home rather than
		// getDatabasesSubDirectory.
		return new File(new File(oracleHome, "dbs"), "spfile.ora");
	}

	/**
	 * Get the lock file for the sid in the oracle home
	 * @param oracleHome is the Oracle home to work in
	 * @param sid is the sid of the database for which the locking file is required
	 * @return the lock file for the sid in the oracle home
	 */
	public File getLkFile(File oracleHome, String sid) {
		// The lock file has no extension. Example: SID ORA11G gives "lkORA11G".
		return new File(getDatabasesSubDirectory(oracleHome), "lk" + sid);
	}
	
	/**
	 * Get the hang checker file for the sid in the oracle home
	 * @param oracleHome is the Oracle home to work in
	 * @param sid is the sid of the database for which the hang checker file is required
	 * @return the hang checker file for the sid in the oracle home
	 */
	public File getHcFile(File oracleHome, String sid) {
		return new File(getDatabasesSubDirectory(oracleHome), "hc_" + sid + ".dat");
	}

	/**
	 * Determines the Oracle environment (ORACLE_HOME, SID, etc.) for the given SID.
	 * For an ASM SID (starting with "+") the registered ASM instance is tried first.
	 * @param sid the SID of the instance
	 * @param databaseName the name of the database
	 * @return an OracleEnvironment instance for the given SID
	 */
	public OracleEnvironment discoverOracleEnvironment(String sid, String databaseName) {
		// An ASM SID starts with "+". If no registered ASM instance is found, it falls back to the
		// normal lookup with the given SID.
		if (isAsmSid(sid)) {
			OracleEnvironment environment = discoverOracleEnvironmentForASMInstance();
			if(environment != null) {
				return environment;
			}
		}

		return doDiscoverOracleEnvironment(sid, databaseName);
	}

	private boolean isAsmSid(String sid) {
		// A null SID throws here.
		return sid.startsWith("+");
	}
	
	protected abstract OracleEnvironment doDiscoverOracleEnvironment(String sid, String databaseName);

	/**
	 * Determine oracle environment for a host's ASM instance (if found).
	 * @return OracleEnvironment instance for a host's ASM instance (if found). Else null.
	 */
	public OracleEnvironment discoverOracleEnvironmentForASMInstance() {
		// The first registration whose identifier starts with "+" wins. The order is whatever the
		// platform's collection yields, so with several ASM registrations the choice is not fixed.
		for (DatabaseRegistration databaseRegistration : getDatabaseRegistrations()) {
			String sid = databaseRegistration.getIdentifier();
			if (isAsmSid(sid)) {
				// The ASM SID also serves as the database name.
				return doDiscoverOracleEnvironment(sid, sid);
			}
		}
		
		return null;
	}
}
