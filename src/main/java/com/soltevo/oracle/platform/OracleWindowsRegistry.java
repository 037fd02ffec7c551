/*
 * Reads Oracle installations from the Windows registry: each subkey of
 * HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE that has an ORACLE_HOME value becomes a RegistryInfo holding
 * that home and all the key's values. getDatabaseRegistrations then turns every value whose name
 * contains "_AUTOSTART" into a DatabaseRegistration, taking the SID from the value name and the
 * start-on-boot flag from its data. lookupDatabaseRegistration searches those registrations by SID
 * and throws when none matches.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.windows.OperatingSystemImpl;
import com.soltevo.common.platform.windows.WindowsRegistry;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Helper class for getting Oracle Home and database related information from Windows registry.
 */
class OracleWindowsRegistry {

	private static final NALogger logger = NALogger.getLogger(OracleWindowsRegistry.class);

	private static final String HKEY_LOCAL_MACHINE_SOFTWARE_ORACLE = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE";
	private static final String ORACLE_HOME = "ORACLE_HOME";

	/**
	 * Fetches all currently registered databases on this host.
	 * @return a collection of DatabaseRegistration objects, returns an empty set if there are no databases registered.
	 */
	protected synchronized Collection<DatabaseRegistration> getDatabaseRegistrations(){
		// A HashSet gives no iteration order, so callers scanning it for a match see registrations
		// in an unspecified order.
		Collection<DatabaseRegistration> result = new HashSet<DatabaseRegistration>();
		List<RegistryInfo> registryInfo = getRegistryInfos();
		for (RegistryInfo nextRegistryInfo : registryInfo) {
			Map<String, String> registryKeyValues = nextRegistryInfo.registryKeyValues;
			
			for (String nextKeyName : registryKeyValues.keySet()) {
				String nextKeyValue = registryKeyValues.get(nextKeyName);
				
				if (nextKeyName.contains("_AUTOSTART")) {
					String sid = extractSid(nextKeyName);
					// parseBoolean yields true only for "true" in any case; any other data,
					// including "1", gives false.
					boolean startOnBoot = Boolean.parseBoolean(nextKeyValue);
					logger.debug(MsgKey.PLATFORM_WINDOWS_REGISTRY_FOUND_KEY, sid, nextRegistryInfo.oracleHome, startOnBoot);
					DatabaseRegistration databaseRegistration = new DatabaseRegistration(sid, nextRegistryInfo.oracleHome, startOnBoot);
					result.add(databaseRegistration);
				}
			}
		}
		return result;
	}
	
	class RegistryInfo {
		public String oracleInstallationName;
		public File oracleHome;
		public Map<String, String> registryKeyValues;
		
		public RegistryInfo(String oracleInstallationName, File oracleHome, Map<String, String> registryKeyValues) {
			this.oracleInstallationName = oracleInstallationName;
			this.oracleHome = oracleHome;
			this.registryKeyValues = registryKeyValues;
		}
	}
	
	/**
	 * Takes the text between the first and last underscore: "ORA_ORCL_AUTOSTART" gives "ORCL", and
	 * "ORA_MY_DB_AUTOSTART" gives "MY_DB". A name with only one underscore, such as "X_AUTOSTART",
	 * makes the start index exceed the end and substring throws StringIndexOutOfBoundsException.
	 */
	private String extractSid(String keyName) {
		return keyName.substring(keyName.indexOf("_") + 1, keyName.lastIndexOf("_"));
	}
	
	protected List<RegistryInfo> getRegistryInfos() {
		List<RegistryInfo> result = new ArrayList<RegistryInfo>();

		// The cast throws ClassCastException when the current operating system instance is not the
		// Windows implementation.
		OperatingSystemImpl windowsOs = (OperatingSystemImpl) OperatingSystem.createInstance();

		WindowsRegistry windowsRegistry = windowsOs.getWindowsRegistry();
		
		List<String> subKeys = windowsRegistry.getSubKeys(HKEY_LOCAL_MACHINE_SOFTWARE_ORACLE);
		for(String subKey : subKeys){
			final Map<String, String> keyValues = windowsRegistry.getKeyItemValues(subKey);
			// Subkeys without an ORACLE_HOME value are skipped, so their values never reach
			// getDatabaseRegistrations.
			if (keyValues.containsKey(ORACLE_HOME)) {
				final String oracleHomeValue = keyValues.get(ORACLE_HOME);
				File oracleHome = new File(oracleHomeValue);
				RegistryInfo registryInfo = new RegistryInfo(subKey, oracleHome, keyValues);
				result.add(registryInfo);
			}
		}

		return result;
	}

	/**
	 * Queries the windows registry for a database with the corresponding SID, and returns it as a database registration
	 * @param sid the SID for the identifying the database
	 * @return a database registration object corresponding with the SID queried
	 */
	protected DatabaseRegistration lookupDatabaseRegistration(String sid) {
		DatabaseRegistration result = null;
		Assert.notNull(sid, "Argument 'sid' cannot be null.");
		Assert.isTrue(sid.trim().length() >= 1, "Argument 'sid' cannot be empty.");
		if (sid != null && sid.length() >= 1) {
			for (DatabaseRegistration registration : getDatabaseRegistrations()) {
				// Matching ignores case, so "orcl" finds a registration read as "ORCL"; the first
				// match in set order wins.
				if (registration.getIdentifier().equalsIgnoreCase(sid)) {
					result = registration;
					break;
				}
			}
		}
		// Not finding the SID is reported by exception, never by returning null.
		if (result==null) throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_REGISTRY_SID_NOT_FOUND, sid));
		return result;
	}
}
