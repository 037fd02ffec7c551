package com.soltevo.oracle.database;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.RemoteOCIJDBCDescriptor;
import com.soltevo.oracle.jdbc.ThinJDBCDescriptor;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.ServerControl;
import com.soltevo.oracle.platform.SrvctlStatusResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This is the main representation of a database. It holds one or more database
 * instances.
 * 
 * There is always a local instance, which is constructed by
 * OracleDatabaseFactory based on the SID passed to the factory, and the current
 * host.
 * 
 * If the local database instance is a RAC database instance, the remote RAC
 * instances are discovered through 'srvctl status' when loadRemoteInstances()
 * is called. The OracleDatabase then holds RemoteRACOracleDatabaseInstance
 * objects about those other RAC instances.
 * 
 * OracleDatabase can be used in two different ways:
 * <ul>
 * <li>As a target database, set as singleton of the targetOracleDatabase bean
 * in the ApplicationContext.</li>
 * <li>Through creation by using the OracleDatabaseFactory.</li>
 * </ul>
 */
@Component
@Scope("prototype")
public class OracleDatabase {
    /**
     * Shared by all instances of this class; each instance is a prototype bean.
     */
    private final static NALogger logger = NALogger.getLogger();

    /**
     * Filled only through addRemoteInstance, which loadRemoteInstances calls once for each
     * non-local SID that srvctl reports. Nothing here ever removes an entry.
     */
    private List<RemoteRACOracleDatabaseInstance> remoteInstances = new LinkedList<RemoteRACOracleDatabaseInstance>();
    private LocalOracleDatabaseInstance localInstance;
    /**
     * Stays null until loadRemoteInstances runs. After that it is the local instance for a non-RAC
     * database, or the first instance in srvctl order for a RAC database.
     */
    private OracleDatabaseInstance primaryInstance;

    /**
     * Null until init() runs. Every srvctl call depends on it, so queryState and
     * loadRemoteInstances need init() first.
     */
    private ServerControl serverControl;

    @Autowired
    private OraclePlatform oraclePlatform;

    @Autowired
    private OracleDatabaseFactory oracleDatabaseFactory;

    /**
     * Package-private because instances come from OracleDatabaseFactory through the application
     * context, so the autowired fields get injected.
     */
    OracleDatabase() {
    }

    /**
     * Sets the local instance on this OracleDatabase.
     * 
     * @param localInstance
     */
    void setLocalInstance(LocalOracleDatabaseInstance localInstance) {
        this.localInstance = localInstance;
    }

    /**
     * Initialization method which must be called after properties were set.
     */
    void init() {
        // setLocalInstance must be called before this line, because it reads the local instance's
        // environment. The factory keeps that order.
        serverControl = new ServerControl(oraclePlatform.createOracleShellExecutor(localInstance.getOracleEnvironment()));
    }

    /**
     * Returns the database unique name associated with this database instance
     */
    public String getDatabaseName() {
        return localInstance.getDatabaseUniqueName();
    }

    public OracleDatabaseInstance getInstanceWithState(OracleState oracleState, DatabaseStateTarget databaseStateTarget) {
        // Runs a full queryState, including srvctl and remote queries, on every call.
        final String sidWithState = queryState().getSIDWithState(oracleState, databaseStateTarget);
        if (sidWithState == null) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_NO_INSTANCE_MATCHING_STATE_TARGET, oracleState, databaseStateTarget));
        }
        // Can still return null if the state reports a SID that no held instance carries.
        return findInstanceWithSID(sidWithState);
    }

    public LocalOracleDatabaseInstance getLocalInstance() {
        return localInstance;
    }

    /**
     * Returns the primary instance, which is also used to access the database
     * over the local connection. All code which addresses the database-level
     * (like altering database level parameters) should use this as default
     * instance.
     * 
     * @return the primary instance
     */
    public OracleDatabaseInstance getPrimaryInstance() {
        return primaryInstance;
    }

    /**
     * Returns the database instance with the provided SID
     * 
     * @param sid
     * @return the matching instance, or null if there is none
     */
    public OracleDatabaseInstance findInstanceWithSID(String sid) {
        // The local instance is checked first, so it wins over a remote instance with the same
        // SID.
        for (OracleDatabaseInstance instance : getAllInstances()) {
            if (instance.getSID().equals(sid)) {
                return instance;
            }
        }
        return null;
    }

    public void addRemoteInstance(RemoteRACOracleDatabaseInstance remoteInstance) {
        remoteInstances.add(remoteInstance);
    }

    /**
     * Determines whether the Oracle database is a RAC or not, based on whether
     * the local instance is part of a RAC.
     * 
     * @return true if the database is RAC, otherwise false.
     */
    public boolean isRAC() {
        // Depends only on the local instance, so the answer is the same before and after
        // loadRemoteInstances.
        return localInstance.isPartOfRAC();
    }

    public List<OracleDatabaseInstance> getAllInstances() {
        List<OracleDatabaseInstance> allInstances = new LinkedList<OracleDatabaseInstance>();
        // A fresh list on every call, with the local instance always first. Callers may change it
        // without touching remoteInstances.
        allInstances.add(localInstance);
        allInstances.addAll(remoteInstances);
        return allInstances;
    }

    public List<RemoteRACOracleDatabaseInstance> getRemoteInstances() {
        // A read-only view, not a copy, so instances added later show through it.
        return Collections.unmodifiableList(remoteInstances);
    }

    /**
     * Provides a mapping of all available database instances and their state
     */
    private Map<OracleDatabaseInstance, OracleState> queryStatesByInstance() {
        OracleDatabaseState oracleDatabaseState = queryState();
        Map<OracleDatabaseInstance, OracleState> statesByInstance = new HashMap<OracleDatabaseInstance, OracleState>();
        for (Map.Entry<String, OracleState> entry : oracleDatabaseState.getAllInstanceStates().entrySet()) {
            String sid = entry.getKey();
            OracleState instanceState = entry.getValue();
            // A SID the state reports but no instance carries maps from a null key. HashMap
            // accepts that key.
            statesByInstance.put(findInstanceWithSID(sid), instanceState);
        }

        return statesByInstance;
    }

    /**
     * Generates a OracleDatabaseState object based on current instance states
     * discovered while querying the local instance and checking 'srvctl
     * status'. Remote instances are only queried directly if the 'srvctl
     * status' output indicates that they are running; otherwise they are
     * considered to be in SHUTDOWN state.
     */
    public OracleDatabaseState queryState() {
        Map<String, OracleState> remoteInstanceStates = new HashMap<String, OracleState>();
        // only bother with checking the remote rac instances if there is a
        // remote instance to check!
        if (!remoteInstances.isEmpty()) {
            // srvctl runs once per call, and its result covers every remote instance. A non-RAC
            // database, or one whose remote instances are not loaded yet, skips srvctl entirely.
            SrvctlStatusResult srvctlStatusResult = serverControl.status(localInstance.getDatabaseUniqueName());
            for (RemoteRACOracleDatabaseInstance remoteInstance : remoteInstances) {
                OracleState remoteInstanceState;
                SrvctlStatusResult.RACStatusInfo racStatusInfo = srvctlStatusResult.getInfoForSID(remoteInstance.getSID());

                // A remote instance that srvctl reports as stopped gets SHUTDOWN without opening a
                // connection, so a down node does not cause a connection attempt.
                if (racStatusInfo.isRunning()) {
                    // Remote RAC instance is running - go query it!
                    remoteInstanceState = remoteInstance.queryState();
                } else {
                    // Remote RAC instance is not running, which means it is in
                    // SHUTDOWN state, so no db connection is needed here.
                    remoteInstanceState = OracleState.SHUTDOWN;
                }
                remoteInstanceStates.put(remoteInstance.getSID(), remoteInstanceState);
            }
        }
        // The local instance is always queried directly, whatever srvctl says about it.
        return new OracleDatabaseState(localInstance.getSID(), localInstance.queryState(), remoteInstanceStates);
    }

    /**
     * Returns the database open mode, queried from an instance in OPEN state,
     * or else from an instance in MOUNTED state. If no instance is in either
     * state, UNKNOWN is returned.
     * 
     * @return open mode of the database.
     */
    public OpenMode queryOpenMode(OracleDatabaseState oracleDatabaseState) {
        // if open (or mounted), we can query the instance!
        String openSID = oracleDatabaseState.getSIDWithState(OracleState.OPEN, DatabaseStateTarget.EXACT);
        // The given state is used as passed, not queried again, so it may be stale. OPEN instances
        // are preferred over MOUNTED ones.
        if (openSID != null) {
            return findInstanceWithSID(openSID).queryOpenMode();
        }
        String mountedSID = oracleDatabaseState.getSIDWithState(OracleState.MOUNTED, DatabaseStateTarget.EXACT);
        if (mountedSID != null) {
            return findInstanceWithSID(mountedSID).queryOpenMode();
        }
        return OpenMode.UNKNOWN;
    }

    /**
     * Returns the standby recovery modes for all instances in the database
     * which are at least MOUNTED. The recovery mode is determined by querying
     * the instance directly.
     * 
     * @return map containing instance-level recovery modes for all recoverable
     *         instances
     */
    public Map<OracleDatabaseInstance, RecoveryMode> queryStandbyRecoveryModes(OracleDatabaseState oracleDatabaseState) {
        Map<OracleDatabaseInstance, RecoveryMode> standbyRecoveryModes = new HashMap<OracleDatabaseInstance, RecoveryMode>();
        // AT_OR_ABOVE MOUNTED also takes in OPEN instances.
        for (String sid : oracleDatabaseState.getSIDsWithState(OracleState.MOUNTED, DatabaseStateTarget.AT_OR_ABOVE)) {
            OracleDatabaseInstance instance = findInstanceWithSID(sid);
            standbyRecoveryModes.put(instance, instance.queryStandbyRecoveryMode());
        }
        return standbyRecoveryModes;
    }

    /**
     * Transition the database to the target state by transitioning each of its
     * instances.
     * 
     * @param newDatabaseState
     *            the target state of the database. Has to specify target states
     *            for all instances.
     * @param openMode
     *            database's open mode.
     */
    public void transitionState(OracleDatabaseState newDatabaseState, OpenMode openMode) {
        // Current states are queried again here. HashMap gives no defined order, so instances
        // change state in no set order. newDatabaseState must hold a state for every SID found.
        for (Map.Entry<OracleDatabaseInstance, OracleState> entry : queryStatesByInstance().entrySet()) {
            OracleDatabaseInstance instance = entry.getKey();
            OracleState instanceState = entry.getValue();
            instance.transitionState(instanceState, newDatabaseState.findState(instance.getSID()), openMode);
        }
    }

    /**
     * Transitions the state of the full database, for local and remote
     * instances.
     * 
     * @param localState
     *            the state to transition the local instance to.
     * @param localTarget
     *            the typ of comparison to use on local instances
     * 
     * @param remoteState
     *            the state to transition remote instances to.
     * @param remoteTarget
     *            the typ of comparison to use on remote instances.
     * 
     * @param useShutdownAbortIfNecessary
     *            if true, SHUTDOWN target states may be handled with a
     *            shutdown abort command.
     */
    public void transitionState(OracleState localState, DatabaseStateTarget localTarget, OracleState remoteState, DatabaseStateTarget remoteTarget, boolean useShutdownAbortIfNecessary) {

        Map<OracleDatabaseInstance, OracleState> statesByInstance = queryStatesByInstance();

        for (Map.Entry<OracleDatabaseInstance, OracleState> entry : statesByInstance.entrySet()) {
            OracleDatabaseInstance instance = entry.getKey();
            OracleState instanceState = entry.getValue();

            // Local and remote instances each get their own target and comparison rule, chosen by
            // isLocal.
            DatabaseStateTarget stateTarget = instance.isLocal() ? localTarget : remoteTarget;
            OracleState newState = instance.isLocal() ? localState : remoteState;

            // Instances already compatible with the target are left alone, so repeating this call
            // does nothing once the states match.
            if (!instanceState.isCompatibleWith(newState, stateTarget)) {
                instance.transitionState(instanceState, newState, useShutdownAbortIfNecessary);
            }
        }

    }

    /**
     * Transitions the local instance to localState if no instance of this
     * database is in noInstanceState.
     * 
     * @param localState
     *            the new state for the local instance if there is no instance
     *            with noInstanceState
     * @param noInstanceState
     *            the state no instance of the database may have
     * @param noInstanceTarget
     *            <code>DatabaseStateTarget.EXACT</code> to match exact states
     *            when testing for the noInstanceState,
     *            <code>DatabaseStateTarget.AT_OR_ABOVE</code> to match at least
     *            that state
     */
    public void transitionLocalInstanceStateIfNoInstance(OracleState localState, OracleState noInstanceState, DatabaseStateTarget noInstanceTarget) {
        // Every instance is checked, remote ones included, but only the local instance is ever
        // changed.
        if (!queryState().isAnyInstance(noInstanceState, noInstanceTarget)) {
            transitionLocalInstanceState(localState, ResetlogsOption.NONE);
        }
    }

    /**
     * Transitions the state of the local instance.
     * 
     * @param newState
     *            the state to transtion to
     * @param resetlogsOption
     *            resetlogs option passed to the local instance
     * 
     */
    public void transitionLocalInstanceState(OracleState newState, ResetlogsOption resetlogsOption) {
        localInstance.transitionState(newState, resetlogsOption);
    }

    /**
     * Convenience method for pre-existing code.
     */
    public void transitionLocalInstanceState(OracleState newState) {
        localInstance.transitionState(newState);
    }

    /**
     * Transitions the local instance to the provided target state if it's not
     * there already.
     * 
     * @param newState
     *            the state to transition the local instance to.
     * @param stateTarget
     *            the state to use for comparison.
     */
    public void transitionLocalInstanceState(OracleState newState, DatabaseStateTarget stateTarget) {
        // The current state is passed along so the instance can choose the transition path from
        // where it is now.
        OracleState instanceState = localInstance.queryState();
        if (!instanceState.isCompatibleWith(newState, stateTarget)) {
            localInstance.transitionState(instanceState, newState);
        }
    }

    /**
     * Loads the OracleDatabaseInstances for all remote cluster nodes if the
     * local instance is a RAC instance, as reported by 'srvctl status'. If the
     * local instance is not a RAC instance, it becomes the primary instance.
     */
    public void loadRemoteInstances() {
        if (localInstance.isPartOfRAC()) {
            JDBCDescriptor jdbcDescriptor = localInstance.getJDBCDescriptor();
            String databaseName = localInstance.getDatabaseUniqueName();

            // Reset here so that the first SID in srvctl output picks the primary during this
            // scan.
            primaryInstance = null;

            SrvctlStatusResult srvctlStatusResult = serverControl.status(databaseName);

            for (SrvctlStatusResult.RACStatusInfo racStatusInfo : srvctlStatusResult.getRacInstances()) {
                String racHost = racStatusInfo.getHost();
                String racSID = racStatusInfo.getSID();

                // The local SID also takes the host that srvctl reports. That replaces the
                // hostname the factory set from the local machine.
                if (racSID.equals(localInstance.getSID())) {
                    if (primaryInstance == null) {
                        primaryInstance = localInstance;
                    }
                    localInstance.setHostname(racHost);
                } else {
                    logger.internal("Discovered RAC node %s on host %s.", racSID, racHost);

                    // A remote node reuses the local Oracle home and OS user and changes only the
                    // SID. All nodes are assumed to share one home path and one user.
                    OracleEnvironment racOracleEnvironment = new OracleEnvironment(localInstance.getOracleEnvironment().getOracleHome(), localInstance.getOracleEnvironment().getOsUser(), racSID,
                            databaseName);

                    JDBCDescriptor remoteJdbcDescriptor = createRemoteJdbcDescriptor(jdbcDescriptor, racHost, racOracleEnvironment);
                    final RemoteRACOracleDatabaseInstance remoteRACOracleInstance = oracleDatabaseFactory.createRemoteRACOracleDatabaseInstance(racHost, racOracleEnvironment, remoteJdbcDescriptor,
                            serverControl);

                    // The first instance reported wins. If a remote SID comes before the local
                    // one, the remote instance becomes primary.
                    if (primaryInstance == null) {
                        logger.internal("Database unique name for RAC node %s on host %s is %s.", racSID, racHost, databaseName);

                        primaryInstance = remoteRACOracleInstance;
                    }

                    remoteRACOracleInstance.setDatabaseName(databaseName);
                    addRemoteInstance(remoteRACOracleInstance);
                }
            }
        } else {
            // A non-RAC database never calls srvctl, and its remote list stays empty.
            primaryInstance = localInstance;
        }
    }

    /*
     * Returns the needed JDBCDescriptor for the remote host if RAC is in use.
     */
    private JDBCDescriptor createRemoteJdbcDescriptor(JDBCDescriptor localJdbcDescriptor, String racHost, OracleEnvironment racOracleEnvironment) {
        // Thin connections keep the local credentials, port and privilege flag and swap in the RAC
        // host and SID. Any other descriptor type becomes a remote OCI descriptor.
        if (localJdbcDescriptor instanceof ThinJDBCDescriptor) {
            logger.internal("Creating remote thin jdbc descriptor for host %s", racHost);
            // need to use thin connection - create based on the local RAC
            // instance connection descriptor
            ThinJDBCDescriptor localInstanceThinJDBCDescriptor = (ThinJDBCDescriptor) localJdbcDescriptor;
            return new ThinJDBCDescriptor(localInstanceThinJDBCDescriptor.getUsername(), localInstanceThinJDBCDescriptor.getPassword(), racHost,
                    racOracleEnvironment.getSID(), localInstanceThinJDBCDescriptor.getPort(), localInstanceThinJDBCDescriptor.isConnectAsSysPrivileged());
        } else {
            logger.internal("Creating remote OCI jdbc descriptor for host %s", racHost);
            return new RemoteOCIJDBCDescriptor(racHost, racOracleEnvironment, localJdbcDescriptor.isConnectAsSysPrivileged());
        }
    }

    /**
     * Destroys all open database connections to all instances which are
     * remembered by this object.
     */
    public void destroyAllConnections() {
        // Runs over a copy of the instances, local first.
        for (Iterator<OracleDatabaseInstance> iterator = getAllInstances().iterator(); iterator.hasNext();) {
            OracleDatabaseInstance oracleInstance = iterator.next();
            oracleInstance.destroyConnection();
        }
    }
}
