/*
 * Finds the ASM instances, local and remote, on which a named disk group is in the MOUNTED state.
 * The local instance is always checked first; only when it belongs to a RAC cluster are remote
 * instances discovered. Above 11gR2 the local instance lists the disk group's instances directly;
 * otherwise srvctl is used: databases with fully qualified files in the group are found, their RAC
 * hosts collected, and each host with running ASM gets a remote instance. Remote instances are
 * "remoteASMInstance" beans from the Spring context, so the application context must be set before
 * any lookup reaches a remote host.
 */
package com.soltevo.oracle.asm;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.RemoteOCIJDBCDescriptor;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OracleErrorCode;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.ServerControl;
import com.soltevo.oracle.platform.SrvctlAsmConfigResult;
import com.soltevo.oracle.platform.SrvctlStatusResult;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ASMCluster implements ApplicationContextAware {
	private static final NALogger logger = NALogger.getLogger();

	@Autowired
	private LocalASMInstance localASMInstance;

	@Autowired
	private OraclePlatform oraclePlatform;

	/**
	 * Injected by Spring through setApplicationContext and used only to fetch a remoteASMInstance
	 * bean for each remote host.
	 */
	private ApplicationContext applicationContext;

	public ASMCluster() {
		super();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public LocalASMInstance getLocalASMInstance() {
		return localASMInstance;
	}


	/**
	 * Returns an empty set when the local instance is not valid, and at most the local instance
	 * when it is not part of RAC.
	 */
	public Set<ASMInstance> getASMInstancesOnWhichDiskGroupIsMounted(String diskGroupName) {
		Set<ASMInstance> asmInstances = new HashSet<ASMInstance>();
				
		if (localASMInstance.isValid()) {
			addASMInstanceIfDiskGroupIsMounted(asmInstances, localASMInstance, diskGroupName);

			if (localASMInstance.isPartOfRAC()) {
				// Two discovery paths: the newer one gets host and SID per instance straight from
				// the local instance, the older one derives hosts from srvctl and asks srvctl for
				// each host's SID.
				if (localASMInstance.isAbove11gR2()) 
				{
					logger.internal("Oracle version is above 11gr2");
					List<ASMInstanceInfo> diskGroupInstances = localASMInstance.queryDGInstances(diskGroupName);
					for (ASMInstanceInfo instanceInfo : diskGroupInstances) {
						logger.internal("Disk group Information Name: %s, Host: %s, SID: %s", diskGroupName, instanceInfo.getHostname(), instanceInfo.getSid());
						// Yields null when the SID equals the local SID, which
						// addASMInstanceIfDiskGroupIsMounted ignores, so the local instance is not
						// queried or added twice.
						RemoteASMInstance asmRemoteInstance = createRemoteInstanceForHost(instanceInfo.getHostname(), instanceInfo.getSid());
						addASMInstanceIfDiskGroupIsMounted(asmInstances, asmRemoteInstance, diskGroupName);
					}
				} else 
				{
					ServerControl serverControl = createServerControl();
					Set<String> hosts = getHostsThatUseDiskGroup(serverControl, diskGroupName);
					for (String host : hosts) {
						// Hosts where ASM is not running are skipped before any remote instance is
						// created for them.
						if (serverControl.asmStatus(host).isRunning()) {
							RemoteASMInstance asmRemoteInstance = createRemoteInstanceForHost(
									serverControl, host);
							addASMInstanceIfDiskGroupIsMounted(asmInstances, asmRemoteInstance, diskGroupName);
						}
					}
				} 
			}
		}
		return asmInstances;
	}

	/**
	 * Adds the instance only when its query returns a disk group whose state is MOUNTED; a null
	 * instance or a null query result is skipped, and states such as MOUNTING or DISMOUNTED do not
	 * count.
	 */
	private void addASMInstanceIfDiskGroupIsMounted(Set<ASMInstance> asmInstances, ASMInstance asmInstance, String diskGroupName) {
		if (asmInstance != null) {
			ASMDiskGroupInfo diskGroupInfo = asmInstance.queryDiskGroup(diskGroupName);
			if ((diskGroupInfo != null) && ASMDiskGroupState.MOUNTED.equals(diskGroupInfo.getState())) {
				asmInstances.add(asmInstance);
			}
		}
	}

	private ServerControl createServerControl() {
		// The shell executor runs with the local instance's Oracle environment, so srvctl reports
		// the cluster as seen from this node.
		return new ServerControl(oraclePlatform.createOracleShellExecutor(localASMInstance.getOracleEnvironment()));
	}

	/**
	 * Comparison is exact and case-sensitive; a null sid throws NullPointerException.
	 */
	private boolean isRemoteASMSID(String sid) {
		return !sid.equals(localASMInstance.getSID());
	}


	/**
	 * Collects the hosts of the RAC instances of every database that has files in the disk group.
	 */
	private Set<String> getHostsThatUseDiskGroup(ServerControl serverControl, String diskGroupName) {
		Set<String> databaseNames = getDatabasesThatUseDiskGroup(serverControl, diskGroupName);
		Set<String> remoteHosts = new HashSet<String>();

		for (String databaseName : databaseNames) {
			try {
				SrvctlStatusResult srvctlStatusResult = serverControl.status(databaseName);
				for (SrvctlStatusResult.RACStatusInfo racStatusInfo : srvctlStatusResult.getRacInstances()) {
					String racHost = racStatusInfo.getHost();
					remoteHosts.add(racHost);
				}
			} catch (OracleException e) {
				// A database that srvctl reports as not existing in the cluster is skipped; any
				// other srvctl error is rethrown and ends the whole lookup.
				if (e.getErrorCodes().contains(OracleErrorCode.CLUSTER_DATABASE_DOES_NOT_EXIST)) {
					continue;
				} else {
					throw e;
				}
			}
		}
		return remoteHosts;
	}

	private Set<String> getDatabasesThatUseDiskGroup(ServerControl serverControl, String diskGroupName) {
		Set<String> databaseNames = new HashSet<String>();
		List<ASMFileInfo> asmFileInfos = queryFilesByDiskgroup(serverControl, diskGroupName);
		for (ASMFileInfo asmFileInfo : asmFileInfos) {
			ASMFile asmFile = asmFileInfo.getASMFile();
			// Only names ending in two dotted integers are parsed; for
			// +DATA/RACDB/DATAFILE/SYSAUX.257.749592365 the second path segment, RACDB, becomes
			// the database name, while aliases and bare group names are ignored.
			if (asmFile.isFullyQualified()) {
				String databaseName = asmFile.extractDatabaseNameFromPath();
				databaseNames.add(databaseName);
			}
		}

		return databaseNames;
	}

	private List<ASMFileInfo> queryFilesByDiskgroup(ServerControl serverControl, String diskGroupName) {
		List<ASMFileInfo> asmFileInfos = localASMInstance.queryFilesByDiskGroup(diskGroupName);

		// Remote instances are tried only when the local query finds nothing and the node is in
		// RAC; the first remote instance returning a non-empty list wins, entries resolving to the
		// local SID come back null and are passed over, and if none has files an empty list is
		// returned.
		if (asmFileInfos.isEmpty() && localASMInstance.isPartOfRAC()) {
			List<ASMInstanceInfo> activeInstanceInfos = localASMInstance.queryActiveInstances();
			for (ASMInstanceInfo activeInstanceInfo : activeInstanceInfos) {
				RemoteASMInstance asmRemoteInstance = createRemoteInstanceForHost(serverControl, activeInstanceInfo.getHostname());
				if (asmRemoteInstance != null) {
					asmFileInfos = asmRemoteInstance.queryFilesByDiskGroup(diskGroupName);
					if (!asmFileInfos.isEmpty()) {
						return asmFileInfos;
					}
				}
			}
			return Collections.emptyList();
		} else {
			return asmFileInfos;
		}
	}

	/**
	 * Create a RemoteASMInstance for host using the ORACLE_SID from srvctl config asm.
	 */
	private RemoteASMInstance createRemoteInstanceForHost(ServerControl serverControl, String host) {
		// The SID for the remote instance comes from the srvctl ASM configuration of that host.
		SrvctlAsmConfigResult asmConfigResult = serverControl.asmConfig(host);

		logger.internal("ASMCluster.loadRemoteInstances: host: %s, config: %s", host, asmConfigResult);
		File oracleHome = new File(asmConfigResult.getOracleHome());
		String sid = asmConfigResult.getSid();
		return createRemoteInstanceForHost(host, sid);
	}


	private RemoteASMInstance createRemoteInstanceForHost(String hostName, String sid) {
	    logger.internal("Local SID: %s, Remote SID: %s, Host: %s", localASMInstance.getSID(), sid, hostName);
		if (isRemoteASMSID(sid)) {

			// Only the SID, passed for both SID arguments, differs from the local environment;
			// Oracle home and OS user are copied from the local node.
			OracleEnvironment oracleEnvironment = new OracleEnvironment(localASMInstance.getOracleEnvironment().getOracleHome(), localASMInstance.getOracleEnvironment()
					.getOsUser(), sid, sid);
			return createRemoteASMInstance(hostName, oracleEnvironment);
		} else {
			return null;
		}
	}

	/**
	 * Creates and initializes a RemoteASMInstance for the given host and Oracle environment.
	 */
	private RemoteASMInstance createRemoteASMInstance(String remoteHost, OracleEnvironment remoteOracleEnvironment) {
		JDBCDescriptor remoteJdbcDescriptor = new RemoteOCIJDBCDescriptor(remoteHost, remoteOracleEnvironment, true);

		// The bean is looked up by name and cast; hostname, JDBC descriptor and environment are
		// all set before init(), so initialization sees the remote settings.
		RemoteASMInstance asmRemoteInstance = (RemoteASMInstance) applicationContext.getBean("remoteASMInstance");
		asmRemoteInstance.setHostname(remoteHost);
		asmRemoteInstance.setJDBCDescriptor(remoteJdbcDescriptor);
		asmRemoteInstance.setOracleEnvironment(remoteOracleEnvironment);
		asmRemoteInstance.init();
		return asmRemoteInstance;
	}
}
