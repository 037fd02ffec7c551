package com.soltevo.oracle.database;

import com.soltevo.oracle.common.OracleState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the state of the database derived by some kind of query.  It holds the state
 * of the local instance and a Map of remote instance names to their corresponding state.
 */
public class OracleDatabaseState implements Serializable {
	/**
	 * SID-to-state map for the remote instances. It is kept as passed in, not copied, so later
	 * changes by the caller show through here.
	 */
	private Map<String, OracleState> remoteInstanceStates;
	private OracleState localInstanceState;
	private String localInstanceSID;

	/**
	 * Constructs OracleDatabaseState from the local instance state and the remote instance states.
	 */
	OracleDatabaseState(String localInstanceSID, OracleState localInstanceState, Map<String, OracleState> remoteInstanceStates) {
		this.localInstanceSID = localInstanceSID;
		this.localInstanceState = localInstanceState;
		this.remoteInstanceStates = remoteInstanceStates;
	}
	
	/**
	 * Returns a new map of all instance states (local and remote), indexed by instance name.
	 */
	Map<String, OracleState> getAllInstanceStates() {
		// A new map on every call, so callers may change it freely. Remote entries are added after
		// the local one, so a remote entry with the local SID replaces the local state.
		Map<String, OracleState> allInstanceStates = new HashMap<String, OracleState>();
		allInstanceStates.put(localInstanceSID, localInstanceState);
		allInstanceStates.putAll(remoteInstanceStates);
		return allInstanceStates;
	}
	
	/**
	 * Returns the OracleState of the instance sid, or null if not known.
	 */
	public OracleState findState(String sid) {
		return getAllInstanceStates().get(sid);
	}

	/**
	 * Returns the state of the local instance.
	 */
	public OracleState getLocalInstanceState() {
		return localInstanceState;
	}

	/**
	 * Returns the name of the first instance with the given state, or null if no instance
	 * with the given state.
	 */
	public String getSIDWithState(OracleState oracleState, DatabaseStateTarget databaseStateTarget) {
		// Iteration follows HashMap order, so when several instances match, which SID is returned
		// is not defined.
		for (Map.Entry<String, OracleState> instanceStateEntry: getAllInstanceStates().entrySet()) {
			if (instanceStateEntry.getValue().isCompatibleWith(oracleState, databaseStateTarget)) {
				return instanceStateEntry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Returns the names of the instances with the given state.
	 * @param oracleState the state to compare against
	 * @param databaseStateTarget how the state is compared
	 * @return set of sids
	 */
	public Set<String> getSIDsWithState(OracleState oracleState, DatabaseStateTarget databaseStateTarget) {
		// Empty when no instance matches; never null.
		Set<String> sidsWithState = new HashSet<String>();
		for (Map.Entry<String, OracleState> instanceStateEntry: getAllInstanceStates().entrySet()) {
			if (instanceStateEntry.getValue().isCompatibleWith(oracleState, databaseStateTarget)) {
				sidsWithState.add(instanceStateEntry.getKey());
			}
		}
		return sidsWithState;
	}

	/**
	 * Returns true if any instance is in the given state.
	 */
	public boolean isAnyInstance(OracleState oracleState, DatabaseStateTarget databaseStateTarget) {
		return getSIDWithState(oracleState, databaseStateTarget) != null;
	}

	/**
	 * Returns true if any instance is in the given state.
	 */
	public boolean isAnyInstance(OracleState oracleState) {
		return isAnyInstance(oracleState, DatabaseStateTarget.EXACT);
	}
	
	/**
	 * Returns true if any instance is <= the given state.
	 */
	public boolean isAnyInstanceLessThanOrEqual(OracleState oracleState) {
		return isAnyInstance(oracleState, DatabaseStateTarget.AT_OR_BELOW);
	}
	
	/**
	 * Returns true if any instance is >= the given state.
	 */
	public boolean isAnyInstanceGreaterThanOrEqual(OracleState oracleState) {
		return isAnyInstance(oracleState, DatabaseStateTarget.AT_OR_ABOVE);
	}

	/**
	 * Returns true if any instance is in OPEN state.
	 */
	public boolean isAnyInstanceOpen() {
		return isAnyInstance(OracleState.OPEN);
	}
	/**
	 * Returns true if all instances are in the given state.
	 */
	public boolean areAllInstances(OracleState oracleState, DatabaseStateTarget databaseStateTarget) {
		// The local instance is always in the map, so this is never true just because there are no
		// remote instances.
		for (OracleState instanceState: getAllInstanceStates().values()) {
			if (!instanceState.isCompatibleWith(oracleState, databaseStateTarget)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true if all instances are in the given state.
	 */
	public boolean areAllInstances(OracleState oracleState) {
		return areAllInstances(oracleState, DatabaseStateTarget.EXACT);
	}
		
	/**
	 * Returns true if all instances are <= the given state.
	 */
	public boolean areAllInstancesLessThanOrEqual(OracleState oracleState) {
		return areAllInstances(oracleState, DatabaseStateTarget.AT_OR_BELOW);
	}

	/**
	 * Returns true if all instances are >= the given state.
	 */
	public boolean areAllInstancesGreaterThanOrEqual(OracleState oracleState) {
		return areAllInstances(oracleState, DatabaseStateTarget.AT_OR_ABOVE);
	}
	
	/**
	 * Returns the maximal state of all remote instances (not the local instance).
	 */
	public OracleState getMaxRemoteInstanceState() {
		// Uses OracleState's natural ordering. A remote state ordered below SHUTDOWN is never
		// returned.
		OracleState maxState = OracleState.SHUTDOWN; // default when no remote instances
		for (OracleState remoteState: remoteInstanceStates.values()) {
			if (remoteState.compareTo(maxState) > 0) {
				maxState = remoteState;
			}
		}
		return maxState;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// For example "ORCL1(OPEN), ORCL2(SHUTDOWN)". Entry order follows the HashMap and is not
		// stable.
		for (Map.Entry<String, OracleState> entry: getAllInstanceStates().entrySet()) {
		    String sid = entry.getKey();
		    OracleState oracleState = entry.getValue();
			
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(String.format("%s(%s)", sid, oracleState));
		}
		return builder.toString();
	}
	
	/**
	 * Combines the local instance state of one source with the remote instance states of another.
	 */
	public static OracleDatabaseState mergeLocalAndRemoteStates(
			OracleDatabaseState localStateSource,
			OracleDatabaseState remoteStatesSource) {
		// Copied so that the result does not share a remote map with its source.
		Map<String, OracleState> remoteInstanceStates = new HashMap<String, OracleState>();
		for (Map.Entry<String, OracleState> remoteInstanceState: remoteStatesSource.remoteInstanceStates.entrySet()) {
			remoteInstanceStates.put(remoteInstanceState.getKey(), remoteInstanceState.getValue());
		}
		return new OracleDatabaseState(localStateSource.localInstanceSID, localStateSource.localInstanceState, remoteInstanceStates);
	}

}
