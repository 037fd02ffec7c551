package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.database.IncarnationInfo;
import com.soltevo.oracle.database.OracleInstance;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;
import com.soltevo.oracle.jdbc.TNSNameJDBCDescriptor;
import com.soltevo.oracle.platform.OracleEnvironment;

import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Prototype scope makes each getBean call in RMANFactory return a new instance, so each catalog
 * descriptor gets its own configured instance.
 */
@Component
@Scope("prototype")
/*
 * package protected, only the factory should use this class
 */
class RMANCatalogInstance extends OracleInstance {

	

	@Override
	protected void init() {
		super.init();
	}

	@Override
	protected void setOracleEnvironment(OracleEnvironment oracleEnvironment) {
		super.setOracleEnvironment(oracleEnvironment);
	}
	
	@Override
	protected void setJDBCDescriptor(JDBCDescriptor jdbcDescriptor) {
		// Any descriptor other than a TNSNameJDBCDescriptor, including null, fails here with
		// IllegalArgumentException. This guard is what keeps the cast in getTNSNameJDBCDescriptor
		// valid.
		Assert.isInstanceOf(TNSNameJDBCDescriptor.class, jdbcDescriptor);
		super.setJDBCDescriptor(jdbcDescriptor);
	}
	
	/*
	 * setJDBCDescriptor only accepts a TNSNameJDBCDescriptor, so the cast is safe
	 */
	protected TNSNameJDBCDescriptor getTNSNameJDBCDescriptor() {
		return (TNSNameJDBCDescriptor) super.getJDBCDescriptor();
	}

	/**
	 * Queries the RMAN catalog and returns the current database incarnation
	 *
	 * @param	dbid	the dbid of the target database
	 * @return			Information about the current incarnation
	 */
	public IncarnationInfo queryCurrentIncarnationForDatabase(final long dbid) {

		// The status filter selects the one CURRENT incarnation out of all the incarnations the
		// catalog holds for this dbid.
		return getJDBCTemplate().queryForOne("select di.dbinc_key, di.resetlogs_change#, di.resetlogs_time" +
			" from rc_database_incarnation di, rc_database d" +
			" where di.status = 'CURRENT'" +
			" and di.db_key = d.db_key" +
			" and d.dbid = ?",
			new RowMapper<IncarnationInfo>() {

            	public IncarnationInfo mapRow(SoftResultSet rs) {
            		
            		// Numeric columns are read as Number and narrowed with longValue, so both must
            		// be non-null in the returned row.
            		Number incarnationKey = (Number) rs.getObject(1);
            		Number resetLogsChangeNum = (Number) rs.getObject(2);
            		Timestamp resetLogsTime = rs.getTimestamp(3);
            		
					// The flag is true because the query only returns rows whose status is
					// CURRENT.
					return new IncarnationInfo(
						incarnationKey.longValue(),
						resetLogsChangeNum.longValue(),
						resetLogsTime,
						true);
            	}
			}, dbid);
	}
	
	/**
	 * Queries the RMAN catalog and returns information about the requested incarnation if it exists
	 *
	 * @param	dbid	the dbid of the target database
	 * @param	resetLogsChangeNumber the resetlogs SCN of the incarnation
	 * @param	resetLogsTime the resetlogs time of the incarnation
	 * @return	Information about the requested incarnation if it exists
	 */
	
	public IncarnationInfo queryIncarnationForDatabase(final long dbid, final long resetLogsChangeNumber, final Timestamp resetLogsTime) {
		
		// A row must match the dbid and both resetlogs values. The incarnation may or may not be
		// the current one.
		return getJDBCTemplate().queryForOne("select di.dbinc_key, di.status" +
			" from rc_database_incarnation di, rc_database d" +
			" where di.db_key = d.db_key" +
			" and d.dbid = ?" +
			" and di.resetlogs_change# = ?" +
			" and di.resetlogs_time = ?",
			
            new RowMapper<IncarnationInfo>() {

            	public IncarnationInfo mapRow(SoftResultSet rs) {
            		
            		Number incarnationKey = (Number) rs.getObject(1);
            		String status = rs.getString(2);
            		
					// The SCN and time come from the arguments, since the where clause makes them
					// equal to the stored values. The row counts as current only for a status of
					// exactly "CURRENT".
					return new IncarnationInfo(
						incarnationKey.longValue(),
						resetLogsChangeNumber,
						resetLogsTime,
						status.equals("CURRENT"));
            	}
			}, dbid, resetLogsChangeNumber, resetLogsTime);
	}
	
	/**
	 * @see com.soltevo.oracle.database.OracleInstance#isLocal()
	 */
	@Override
	public boolean isLocal() {
		// The descriptor is always a TNS-name descriptor, so the catalog is never treated as
		// local.
		return false;
	}	
	
}
