package com.soltevo.oracle.database;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.LocalOCIJDBCDescriptor;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.ServerControl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Factory to create OracleDatabase objects and their local and remote RAC
 * database instances.
 * 
 */
@Component
public class OracleDatabaseFactory {
    /**
     * Shared across all factory instances.
     */
    private final static NALogger logger = NALogger.getLogger();

    @Autowired
    private OraclePlatform oraclePlatform;

    @Autowired
    private OperatingSystem operatingSystem;

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    private OracleDatabase targetOracleDatabaseSingleton;

    /**
     * Package-private because Spring creates the single factory bean.
     */
    OracleDatabaseFactory() {
    }

    /**
     * Creates an OracleDatabase for the local instance with the given SID.
     * 
     * @param sid
     *            this should hold the database SID.
     * @param databaseName
     *            database unique name is needed by some LocalOracleDatabase
     *            calls, so we have to provide it here when it can't be
     *            discovered.
     */
    public OracleDatabase createOracleDatabase(String sid, String databaseName) {
        // Uses the default local OCI descriptor. Remote instances are not loaded; callers must
        // call loadRemoteInstances before getPrimaryInstance returns anything other than null.
        return createOracleDatabase(createLocalOracleDatabaseInstance(sid, databaseName));
    }

    /**
     * Creates an OracleDatabase for the local instance with the given SID,
     * using the given JDBCDescriptor.
     * 
     * @param sid
     *            this should hold the database SID.
     * @param databaseName
     *            database unique name is needed by some LocalOracleDatabase
     *            calls, so we have to provide it here when it can't be
     *            discovered.
     * @param jdbcDescriptor
     *            the JDBCDescriptor to use. The connection parameters within
     *            will be used when setting up remote connections (if RAC is
     *            used)
     */
    public OracleDatabase createOracleDatabase(String sid, String databaseName, JDBCDescriptor jdbcDescriptor) {
        // databaseName may be null, in which case discovery must supply the unique name.
        OracleEnvironment oracleEnvironment = oraclePlatform.discoverOracleEnvironment(sid, databaseName);

        return createOracleDatabase(createLocalOracleDatabaseInstance(oracleEnvironment, jdbcDescriptor));
    }

    public LocalOracleDatabaseInstance createLocalOracleDatabaseInstance(String sid, String databaseName) {
        OracleEnvironment oracleEnvironment = oraclePlatform.discoverOracleEnvironment(sid, databaseName);

        // The descriptor is built from the same environment as the instance, so both refer to one
        // SID.
        return createLocalOracleDatabaseInstance(oracleEnvironment, new LocalOCIJDBCDescriptor(oracleEnvironment, true));
    }

    private OracleDatabase createOracleDatabase(LocalOracleDatabaseInstance localInstance) {
        // The bean named "oracleDatabase" is prototype-scoped, so each call gets a new object.
        // setLocalInstance must come before init, because init reads the local environment.
        OracleDatabase oracleDatabase = (OracleDatabase) applicationContext.getBean("oracleDatabase");
        oracleDatabase.setLocalInstance(localInstance);
        oracleDatabase.init();
        return oracleDatabase;
    }

    RemoteRACOracleDatabaseInstance createRemoteRACOracleDatabaseInstance(String hostname, OracleEnvironment oracleEnvironment, JDBCDescriptor jdbcDescriptor, ServerControl serverControl) {
        // All setters must run before init.
        RemoteRACOracleDatabaseInstance oracleInstance = (RemoteRACOracleDatabaseInstance) applicationContext.getBean("remoteRACOracleDatabaseInstance");
        oracleInstance.setOracleEnvironment(oracleEnvironment);
        oracleInstance.setJDBCDescriptor(jdbcDescriptor);
        oracleInstance.setHostname(hostname);
        oracleInstance.setServerControl(serverControl);
        oracleInstance.init();
        return oracleInstance;
    }

    private LocalOracleDatabaseInstance createLocalOracleDatabaseInstance(OracleEnvironment oracleEnvironment, JDBCDescriptor jdbcDescriptor) {
        LocalOracleDatabaseInstance oracleInstance;
        // Windows and other systems use different instance beans. Both are cast to
        // LocalOracleDatabaseInstance.
        if (operatingSystem.isWindows()) {
            oracleInstance = (LocalOracleDatabaseInstance) applicationContext.getBean("windowsLocalOracleDatabaseInstance");
        } else {
            oracleInstance = (LocalOracleDatabaseInstance) applicationContext.getBean("localOracleDatabaseInstance");
        }
        oracleInstance.setOracleEnvironment(oracleEnvironment);
        oracleInstance.setJDBCDescriptor(jdbcDescriptor);
        // The hostname starts as the local machine name. For RAC, loadRemoteInstances may replace
        // it with the host that srvctl reports.
        oracleInstance.setHostname(Utils.getLocalHostName());
        oracleInstance.init();
        return oracleInstance;
    }

    public void setTargetOracleDatabaseSingleton(OracleDatabase oracleDatabase) {
        // The field is assigned before registration, so it keeps the new value even if
        // registration throws.
        this.targetOracleDatabaseSingleton = oracleDatabase;

        // register the singleton at the bean factory
        applicationContext.getBeanFactory().registerSingleton("targetOracleDatabase", targetOracleDatabaseSingleton);
    }

    public OracleDatabase getTargetOracleDatabaseSingleton() {
        return this.targetOracleDatabaseSingleton;
    }

    /**
     * Init the targetOracleDatabaseSingleton field and the corresponding Spring
     * targetOracleDatabase bean only if necessary.
     * 
     * @return the target database.
     */
    public OracleDatabase initTargetOracleDatabaseSingletonFromEnvironment() {
        // Only the first call builds the database. Later calls return the cached one even if
        // ORACLE_SID has changed.
        if (targetOracleDatabaseSingleton == null) {
            String sid = System.getenv("ORACLE_SID");

            // A missing or empty ORACLE_SID fails here, before any Oracle discovery runs.
            if (StringUtils.isEmpty(sid)) {
                throw new IllegalStateException(MessageBundle.localizeMessage(MsgKey.DATABASE_ORACLE_S_I_D_NOT_DEFINED));
            }

            // Trimmed after the emptiness check, so spaces around the value are not part of the
            // SID.
            sid = sid.trim();

            logger.internal("Instantiating targetOracleDatabaseSingleton from ORACLE_SID=%s.", sid);

            // No unique name is passed, so it has to be discovered from the environment.
            // Registration also makes the database available as the targetOracleDatabase bean.
            setTargetOracleDatabaseSingleton(createOracleDatabase(sid, null));
        }

        return targetOracleDatabaseSingleton;
    }
}
