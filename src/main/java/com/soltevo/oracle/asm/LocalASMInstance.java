/*
 * Detects an Oracle ASM instance on the local host and, when one is found, sets up a local OCI
 * JDBC descriptor for it so that connections can be opened. Spring calls init after injection; it
 * records the hostname and asks the platform to discover the ASM environment. That environment is
 * the only state isValid checks, and getOpenConnection refuses to run without it. copyFiles gets
 * the target database singleton, wraps each request's source and destination as catalogable ASM
 * files, and hands the pairs to RMAN. RMAN runs with the target database's local instance
 * environment.
 */
package com.soltevo.oracle.asm;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.database.LocalOracleDatabaseInstance;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.database.OracleDatabaseFactory;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.jdbc.LocalOCIJDBCDescriptor;
import com.soltevo.oracle.jdbc.OracleConnectionFactory;
import com.soltevo.oracle.jdbc.SoftConnection;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.rman.RMAN;
import com.soltevo.oracle.platform.rman.RMANCatalogable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Represents a local Oracle ASM (Automatic Storage Management) instance.
 * 
 */
@Component
public class LocalASMInstance extends ASMInstance {
	
	private static final NALogger logger = NALogger.getLogger();

	@Autowired
	private OracleDatabaseFactory oracleDatabaseFactory;
	
	/**
	 * Runs after injection. The hostname is set first because both the debug message here and the
	 * exception in getOpenConnection include it. super.init runs only when an ASM environment was
	 * found.
	 */
	@PostConstruct
	@Override
	protected void init() {
		setHostname(Utils.getLocalHostName());
		
		OracleEnvironment asmOracleEnvironment = 
			getOraclePlatform().discoverOracleEnvironmentForASMInstance();
		if (null == asmOracleEnvironment) { // local ASM instance not found
			logger.debug(MsgKey.ASM_NO_INSTANCE_DETECTED, getHostname());
		} else { // local ASM instance found
			setOracleEnvironment(asmOracleEnvironment);
			
			setJDBCDescriptor(new LocalOCIJDBCDescriptor(asmOracleEnvironment, true));
			
			super.init();
		}
	}
	
	/**
	 * True only when init discovered an ASM environment; before init, or after a failed discovery,
	 * this is false.
	 */
	public boolean isValid() {
		return getOracleEnvironment() != null;
	}
	
	@Override
	public boolean isLocal() {
		return true;
	}
	
	@Override
	public synchronized SoftConnection getOpenConnection() {
		// Fails early with a localized OracleException naming the host, so the superclass is never
		// asked to connect without a descriptor.
		if (!isValid()) {
			throw new OracleException(MessageBundle.localizeMessage(
				MsgKey.ASM_NO_INSTANCE_DETECTED, getHostname()));
		}
		
		return super.getOpenConnection();
	}

	/* (non-Javadoc)
	 * @see com.soltevo.oracle.asm.ASMInstance#setOracleConnectionFactory(com.soltevo.oracle.jdbc.OracleConnectionFactory)
	 */
	@Override
	protected void setOracleConnectionFactory(OracleConnectionFactory oracleConnectionFactory) {
		super.setOracleConnectionFactory(oracleConnectionFactory);
	}
	
	@Override
	protected void setOraclePlatform(OraclePlatform oraclePlatform) {
		super.setOraclePlatform(oraclePlatform);
	}	
	
	public ASMFileCopyResult copyFiles(Set<ASMFileCopyRequest> asmFileCopyRequests, ASMFileSystemState asmFileSystemState) {
		OracleDatabase targetOracleDatabaseSingleton = oracleDatabaseFactory.getTargetOracleDatabaseSingleton();
		// When no singleton exists yet, it is built from the environment, so copyFiles does not
		// depend on an earlier setup call.
		if (targetOracleDatabaseSingleton == null) {
			targetOracleDatabaseSingleton = oracleDatabaseFactory.
				initTargetOracleDatabaseSingletonFromEnvironment();
		}
		LocalOracleDatabaseInstance oracleInstance = targetOracleDatabaseSingleton.getLocalInstance();
		
		// RMAN gets the target database's local instance environment, not the ASM environment
		// discovered in init.
		RMAN rman = new RMAN(getOraclePlatform(), oracleInstance.getOracleEnvironment());
		
		// RMANCatalogableASMFile does not override equals or hashCode, so keys compare by
		// identity. Every request adds its own entry, even when two requests name the same source.
		Map<RMANCatalogable, RMANCatalogable> rmanCatalogableMap =
			new HashMap<RMANCatalogable, RMANCatalogable>();
		for (ASMFileCopyRequest asmFileCopyRequest : asmFileCopyRequests) {
			OracleFileType oracleFileType = asmFileCopyRequest.getOracleFileType();
			rmanCatalogableMap.put(
				new RMANCatalogableASMFile(asmFileCopyRequest.getSource(), oracleFileType), 
				new RMANCatalogableASMFile(asmFileCopyRequest.getDestination(), oracleFileType));
		}
		
		// The ASMFile map RMAN returns is wrapped unchanged into the result.
		Map<ASMFile, ASMFile> resultMap = rman.copy(oracleInstance, asmFileSystemState, rmanCatalogableMap);
		
		return new ASMFileCopyResult(resultMap);
	}
}
