/*
 * Wraps a connection to an Oracle ASM instance. It reads the instance's V$, GV$ and X$ views to
 * describe disk groups, disks, files, volumes and cluster instances, and it runs DDL to mount,
 * dismount, create and drop disk groups, add directories, drop files and tune rebalancing. Reads
 * go through getJDBCTemplate, with row mappers that turn each result row into an info object. DDL
 * inlines names through quoteIdentifier and quoteLiteral. Some queries depend on the instance
 * version, checked with isAbove11gR2 or OracleVersionCheck. Connection setup uses inherited
 * members that are re-declared here so classes in this package can call them.
 */
package com.soltevo.oracle.asm;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Version;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleVersionCheck;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.database.OracleInstance;
import com.soltevo.oracle.jdbc.JDBCDescriptor;
import com.soltevo.oracle.jdbc.SoftPreparedStatement;
import com.soltevo.oracle.jdbc.SoftResultSet;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Represents an Oracle ASM Database Instance
 */
@Component
@Scope("prototype")
public abstract class ASMInstance extends OracleInstance {
	private static final NALogger logger = NALogger.getLogger();

	/**
	 * The row mappers are created once and shared by every instance and query. Only the extent
	 * mapper is built per call, because it takes the disk group's allocation unit size.
	 */
	private static final ASMDiskGroupInfoRowMapper ASM_DISK_GROUP_INFO_ROW_MAPPER = new ASMDiskGroupInfoRowMapper();
	private static final ASMDiskInfoRowMapper ASM_DISK_INFO_ROW_MAPPER = new ASMDiskInfoRowMapper();
	private static final ASMFileInfoRowMapper ASM_FILE_INFO_ROW_MAPPER = new ASMFileInfoRowMapper();
	private static final ASMInstanceInfoRowMapper ASM_INSTANCE_INFO_ROW_MAPPER = new ASMInstanceInfoRowMapper();
	private static final ASMVolumeInfoRowMapper ASM_VOLUME_INFO_ROW_MAPPER = new ASMVolumeInfoRowMapper();

	/**
	 * Injected by Spring; it is used only to pick a default disk string when asm_diskstring is
	 * empty.
	 */
	@Autowired
	private OperatingSystem operatingSystem;

	public boolean isAbove11gR2() {
		Version minRequiredVersion = new Version("11.2.0.0");
		if (minRequiredVersion.isLessThanOrEqualTo(new Version(queryVersion()))) {
			return true;
		}
		return false;
	}

	/**
	 * Overriding a protected method here makes it reachable from other classes in
	 * com.soltevo.oracle.asm, because protected includes package access. The same holds for the
	 * four overrides below.
	 */
	@Override
	/**
	 * Exposes OracleInstance.init()
	 */
	protected void init() {
		super.init();
	}

	@Override
	/**
	 * Exposes OracleInstance.setHostname()
	 */
	protected void setHostname(String hostname) {
		super.setHostname(hostname);
	}

	@Override
	/**
	 * Exposes OracleInstance.setJDBCDescriptor()
	 */
	protected void setJDBCDescriptor(JDBCDescriptor jdbcDescriptor) {
		super.setJDBCDescriptor(jdbcDescriptor);
	}

	@Override
	/**
	 * Exposes OracleInstance.getJDBCDescriptor()
	 */
	protected JDBCDescriptor getJDBCDescriptor() {
		return super.getJDBCDescriptor();
	}

	@Override
	/**
	 * Exposes OracleInstance.setOracleEnvironment()
	 */
	protected void setOracleEnvironment(OracleEnvironment oracleEnvironment) {
		super.setOracleEnvironment(oracleEnvironment);
	}

	/**
	 * Full ASM File System state query
	 * @return
	 */
	public ASMFileSystemState queryFileSystemState() {
		// The inner select pairs each alias with its disk group name. START WITH takes rows whose
		// parent_index is a multiple of 2^24 as roots, and CONNECT BY descends to rows whose
		// parent_index equals the prior row's reference_index. SYS_CONNECT_BY_PATH builds the full
		// path, so group DATA with aliases db, then datafile, then users gives
		// +DATA/db/datafile/users. The (+) outer join keeps aliases with no v$asm_file row,
		// leaving incarnation, redundancy and type null for them.
		List<ASMFileInfo> asmFileInfos = getJDBCTemplate().queryForMany(
				"SELECT h.full_path, h.file_number, h.group_number, h.dir, h.sys, h.rindex, h.pindex, f.incarnation, f.redundancy, f.type "
			+	"FROM ("
			+		"SELECT CONCAT('+'||b.gname, SYS_CONNECT_BY_PATH(b.aname,'/')) full_path, b.file_number file_number, b.group_number group_number, b.dir dir, b.sys sys, b.rindex rindex, b.pindex pindex "
			+	"FROM ("
			+		"SELECT g.name gname, g.group_number group_number, a.file_number file_number, a.parent_index pindex, a.name aname, a.reference_index rindex, a.alias_directory dir, a.system_created sys "
			+		"FROM v$asm_alias a, v$asm_diskgroup g "
			+		"WHERE a.group_number = g.group_number "
			+		") b START WITH (MOD(b.pindex, POWER(2, 24))) = 0 "
			+		"CONNECT BY PRIOR b.rindex = b.pindex "
			+	") h, v$asm_file f "
			+	"WHERE h.file_number = f.file_number(+) AND h.group_number = f.group_number(+)",
            ASM_FILE_INFO_ROW_MAPPER);
		// The disk group list is fetched with a second, separate query and bundled with the file
		// list.
		List<ASMDiskGroupInfo> asmDiskGroupInfos = queryDiskGroups();
		return new ASMFileSystemState(asmFileInfos, asmDiskGroupInfos);
	}

	/**
	 * Query ASM File System for dne__ directories
	 * @return
	 */
	public List<ASMFileInfo> queryDNEDirectories() {
		// This is the same walk as in queryFileSystemState, but the REGEXP_LIKE filter runs before
		// CONNECT BY, so only aliases named like dne__12_3 enter the tree. A matching alias is
		// reached only when every alias above it also matches.
		return getJDBCTemplate().queryForMany(
				"SELECT h.full_path, h.file_number, h.group_number, h.dir, h.sys, h.rindex, h.pindex, f.incarnation, f.redundancy, f.type "
			+	"FROM ("
			+	    "SELECT CONCAT('+'||b.gname, SYS_CONNECT_BY_PATH(b.aname,'/')) full_path, b.file_number file_number, b.group_number group_number, b.dir dir, b.sys sys, b.rindex rindex, b.pindex pindex "
			+	    "FROM ("
			+		    "SELECT g.name gname, g.group_number group_number, a.file_number file_number, a.parent_index pindex, a.name aname, a.reference_index rindex, a.alias_directory dir, a.system_created sys "
			+			"FROM v$asm_alias a, v$asm_diskgroup g "
			+			"WHERE a.group_number = g.group_number "
			+			"AND REGEXP_LIKE(a.name, '^dne__[0-9]+_[0-9]+$') "
			+		") b START WITH (MOD(b.pindex, POWER(2, 24))) = 0 "
			+		"CONNECT BY PRIOR b.rindex = b.pindex "
			+	") h, v$asm_file f "
			+	"WHERE h.file_number = f.file_number(+) AND h.group_number = f.group_number(+)",
            ASM_FILE_INFO_ROW_MAPPER);
	}

	/**
	 * Query files on an ASM disk group
	 * @param diskGroupName
	 * @return
	 */
	public List<ASMFileInfo> queryFilesByDiskGroup(String diskGroupName) {
		// A null type list means no type filter.
		return queryFilesByDiskGroup(diskGroupName, null);
	}

	/**
	 * Query files on an ASM disk group
	 * @param diskGroupName
	 * @param fileTypestoQuery
	 * @return
	 */
	public List<ASMFileInfo> queryFilesByDiskGroup(String diskGroupName, List<OracleFileType> fileTypestoQuery) {
		String whereClause = "";
		// A null or empty list adds no filter. Otherwise the types are joined with ',' and wrapped
		// in single quotes to form an IN list. Because f is outer-joined, rows without a
		// v$asm_file entry have a null type, so they drop out whenever a filter is given.
		if (fileTypestoQuery != null && !fileTypestoQuery.isEmpty()) {
			whereClause = " AND f.type IN (" + CollectionUtils.collectionToString(fileTypestoQuery, ",", "\'", "\'") + ")";
		}
		// UPPER(?) lets the caller pass the group name in any case, so "data" finds group DATA.
		// The filter sits inside the hierarchy source, so only that group's aliases are walked.
		return getJDBCTemplate().queryForMany(
				"SELECT h.full_path, h.file_number, h.group_number, h.dir, h.sys, h.rindex, h.pindex, f.incarnation, f.redundancy, f.type "
			+	"FROM ("
			+	    "SELECT CONCAT('+'||b.gname, SYS_CONNECT_BY_PATH(b.aname,'/')) full_path, b.file_number file_number, b.group_number group_number, b.dir dir, b.sys sys, b.rindex rindex, b.pindex pindex "
			+	    "FROM ("
			+		    "SELECT g.name gname, g.group_number group_number, a.file_number file_number, a.parent_index pindex, a.name aname, a.reference_index rindex, a.alias_directory dir, a.system_created sys "
			+			"FROM v$asm_alias a, v$asm_diskgroup g "
			+			"WHERE a.group_number = g.group_number "
			+			"AND g.name = UPPER(?) "
			+		") b START WITH (MOD(b.pindex, POWER(2, 24))) = 0 "
			+		"CONNECT BY PRIOR b.rindex = b.pindex "
			+	") h, v$asm_file f "
			+	"WHERE h.file_number = f.file_number(+) AND h.group_number = f.group_number(+)" + whereClause,
            ASM_FILE_INFO_ROW_MAPPER,
            diskGroupName
		);
	}

	/**
	 * Query disk groups on this ASM instance
	 * @return
	 */
	public List<ASMDiskGroupInfo> queryDiskGroups() {
		// Returns every disk group the instance reports, whatever its state.
		return getJDBCTemplate().queryForMany(
			"SELECT DG.NAME, DG.GROUP_NUMBER, DG.SECTOR_SIZE, DG.BLOCK_SIZE, DG.ALLOCATION_UNIT_SIZE, DG.TYPE, DG.STATE "
		+	"FROM V$ASM_DISKGROUP DG",
			ASM_DISK_GROUP_INFO_ROW_MAPPER
		);
	}

	/**
	 * Query a disk group on this ASM instance
	 *
	 * @param asmDiskGroupName
	 * @return - null if disk group not found
	 */
	public ASMDiskGroupInfo queryDiskGroup(String asmDiskGroupName) {
		return getJDBCTemplate().queryForOne(
			"SELECT DG.NAME, DG.GROUP_NUMBER, DG.SECTOR_SIZE, DG.BLOCK_SIZE, DG.ALLOCATION_UNIT_SIZE, DG.TYPE, DG.STATE "
		+	"FROM V$ASM_DISKGROUP DG "
		+	"WHERE DG.NAME = UPPER(?)",
			ASM_DISK_GROUP_INFO_ROW_MAPPER,
			asmDiskGroupName
		);
	}

	/**
	 * Get the diskgroup for the voting file on this ASM instance
	 *
	 * @param asmDiskGroupName
	 * @return
	 */
	public List<ASMDiskGroupInfo> queryDiskGroupVotingFile(String asmDiskGroupName) {
		// Below 11.2 no query runs, and a new, empty, modifiable list is returned. The select
		// keeps the column layout of queryDiskGroups but puts DISK.NAME first, so each result
		// carries a voting disk's name where the group name would be, one row per voting disk in
		// the group.
		if (isAbove11gR2()) {
			return getJDBCTemplate().queryForMany(
					"SELECT DISK.NAME, DG.GROUP_NUMBER, DG.SECTOR_SIZE, DG.BLOCK_SIZE, DG.ALLOCATION_UNIT_SIZE, DG.TYPE, DG.STATE "
							+	"FROM V$ASM_DISKGROUP DG, V$ASM_DISK DISK "
							+	"WHERE DISK.VOTING_FILE = 'Y' and DISK.GROUP_NUMBER = DG.GROUP_NUMBER "
							+	"AND DG.NAME = UPPER(?)",
					ASM_DISK_GROUP_INFO_ROW_MAPPER,
					asmDiskGroupName
			);
		}
		return new LinkedList<ASMDiskGroupInfo>();
	}

	/**
	 * Get the diskgroup ADVM volumes on this ASM instance
	 *
	 * @param asmDiskGroupName
	 * @return
	 */
	public List<ASMVolumeInfo> queryDiskGroupADVMVolumes(String asmDiskGroupName) {
		// Below 11.2 the volume view is not queried and an empty list is returned. Otherwise the
		// group is matched by name in any case through UPPER(?).
		if (isAbove11gR2()) {
			return getJDBCTemplate().queryForMany(
					"SELECT V.VOLUME_NAME, V.SIZE_MB, V.VOLUME_NUMBER, V.STATE, V.VOLUME_DEVICE, V.MOUNTPATH "
							+	"FROM V$ASM_VOLUME V, V$ASM_DISKGROUP DG "
							+	"WHERE DG.GROUP_NUMBER = V.GROUP_NUMBER "
							+	"and DG.NAME = UPPER(?)",
					ASM_VOLUME_INFO_ROW_MAPPER,
					asmDiskGroupName
			);
		}
		return new LinkedList<ASMVolumeInfo>();
	}

	/**
	 * Query disk by its compound index
	 * @param compoundIndex
	 * @return
	 */
	public ASMDiskInfo queryDiskByCompoundIndex(long compoundIndex) {
		return getJDBCTemplate().queryForOne(
			"SELECT D.COMPOUND_INDEX, D.DISK_NUMBER, D.NAME, D.PATH, D.TOTAL_MB, D.FREE_MB, D.LIBRARY, D.STATE "
		+	"FROM V$ASM_DISK D "
		+	"WHERE D.COMPOUND_INDEX = ?",
			ASM_DISK_INFO_ROW_MAPPER,
			compoundIndex
		);
	}

	/**
	 * Query ASM disks on this ASM instance
	 *
	 * @param asmDiskGroupInfo
	 * @return
	 */
	public List<ASMDiskInfo> queryDisks(ASMDiskGroupInfo asmDiskGroupInfo) {
		// Disks are listed only for a MOUNTED group. Any other state throws
		// IllegalArgumentException naming the group and its state, before any SQL runs.
		if (asmDiskGroupInfo.getState() != ASMDiskGroupState.MOUNTED) {
			throw new IllegalArgumentException(MessageBundle.localizeMessage(MsgKey.ASM_DISK_GROUP_MUST_BE_MOUNTED_FOR_DISK_QUERY, asmDiskGroupInfo.getName(), asmDiskGroupInfo.getState()));
		}
		// Filters by group number, not by name, so the info object must carry the number from an
		// earlier disk group query.
		return getJDBCTemplate().queryForMany(
			"SELECT D.COMPOUND_INDEX, D.DISK_NUMBER, D.NAME, D.PATH, D.TOTAL_MB, D.FREE_MB, D.LIBRARY, D.STATE "
		+	"FROM V$ASM_DISK D "
		+	"WHERE D.GROUP_NUMBER = ?",
			ASM_DISK_INFO_ROW_MAPPER,
			asmDiskGroupInfo.getGroupNumber()
		);
	}

	/**
	 * Query ASM for a database client name
	 * @param databaseName
	 * @return - the client name or null if client can't be found
	 */
	protected String queryClientByDatabaseName(String databaseName) {
		// Uses a prepared statement directly instead of the JDBC template. The finally block
		// closes it on every path, including the early null return.
		SoftPreparedStatement preparedStatement = null;

		try {
			// Both sides are upper-cased, so the database name match ignores case.
			preparedStatement = getOpenConnection().prepareStatement("SELECT INSTANCE_NAME FROM V$ASM_CLIENT WHERE UPPER(DB_NAME) = UPPER(?)");
			preparedStatement.setString(1, databaseName);

			SoftResultSet resultSet = preparedStatement.executeQuery();
			if (!resultSet.next()) {
				// no client found in ASM metadata tables
				return null;
			}

			// Only the first matching row is read; any further clients of the same database are
			// ignored.
			return resultSet.getString(1);
		} finally {
			SoftPreparedStatement.closeIfNotNull(preparedStatement);
		}
	}

	/**
	 * Query active instances in cluster
	 * @return
	 */
	public List<ASMInstanceInfo> queryActiveInstances() {
		// GV$INSTANCE returns rows across the cluster. The mapper reads INSTANCE_NAME as the sid
		// and HOST_NAME as the host.
		return getJDBCTemplate().queryForMany(
				"SELECT INSTANCE_NAME, HOST_NAME FROM GV$INSTANCE ", ASM_INSTANCE_INFO_ROW_MAPPER);
	}

	/**
	 * Query active instances on which the DG could be mounted
	 * @param diskGroupName
	 * @return
	 */
	public List<ASMInstanceInfo> queryDGInstances(String diskGroupName) {
		// Joins on INST_ID, so an instance is returned only when its gv$asm_diskgroup rows list
		// the group, one row per such instance.
		return getJDBCTemplate().queryForMany("select gv.INSTANCE_NAME, gv.HOST_NAME from gv$instance gv, gv$asm_diskgroup gdg where gv.INST_ID = gdg.INST_ID and gdg.NAME = UPPER(?)",
				ASM_INSTANCE_INFO_ROW_MAPPER, diskGroupName);
	}

	/**
	 * Mount a disk group on this instance
	 *
	 * @param asmDiskGroupInfo
	 */
	public void mountDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
		logger.info(MsgKey.ASM_MOUNTING_DISK_GROUP, asmDiskGroupInfo.getName(), getHostname());
		// The group name is inlined as a quoted, upper-cased identifier, because DDL identifiers
		// can't be bound.
		getJDBCTemplate().execute(String.format("ALTER DISKGROUP %s MOUNT", quoteIdentifier(asmDiskGroupInfo.getName())));
	}

	/**
	 * Dismount a disk group on this instance
	 *
	 * @param asmDiskGroupInfo
	 */
	public void dismountDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
		logger.info(MsgKey.ASM_DISMOUNTING_DISK_GROUP, asmDiskGroupInfo.getName(), getHostname());
		getJDBCTemplate().execute(String.format("ALTER DISKGROUP %s DISMOUNT", quoteIdentifier(asmDiskGroupInfo.getName())));
	}

	/**
	 * Drop a disk group including its contents
	 *
	 * @param asmDiskGroupInfo
	 */
	public void dropDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
		logger.info(MsgKey.ASM_DROPPING_DISK_GROUP, asmDiskGroupInfo.getName());
		// INCLUDING CONTENTS drops the group even while it still holds files.
		getJDBCTemplate().execute(String.format("DROP DISKGROUP %s INCLUDING CONTENTS", quoteIdentifier(asmDiskGroupInfo.getName())));
	}

	/**
	 * Create a disk group on this instance
	 *
	 * @param name
	 * @param redundancy
	 * @param candidateASMDisks
	 */
	public void createDiskGroup(String name, ASMDiskGroupRedundancy redundancy, Set<String> candidateASMDisks) {
		logger.info(MsgKey.ASM_CREATING_DISK_GROUP, name, redundancy.getCreateStatementKeyword(), candidateASMDisks);
		StringBuilder diskList = new StringBuilder();
		// Each disk path becomes a quoted literal, joined with ", " in the set's iteration order.
		// For example, {"/dev/sdb", "/dev/sdc"} yields '/dev/sdb', '/dev/sdc'.
		for (String candidateASMDisk : candidateASMDisks) {
			if (diskList.length() > 0) {
				diskList.append(", ");
			}
			diskList.append(quoteLiteral(candidateASMDisk));
		}
		// The redundancy keyword comes from the enum and is inlined unquoted between the group
		// name and REDUNDANCY.
		getJDBCTemplate().execute(String.format(
				"CREATE DISKGROUP %s %s REDUNDANCY DISK %s",
				quoteIdentifier(name),
				redundancy.getCreateStatementKeyword(),
				diskList.toString()
		));
	}

	/*
	 * Changes the rebalance power of the disk group in this instance.
	 * @param asmDiskGroupInfo
	 * @param rebalancePower
	 */
	public void setActiveRebalancePower(ASMDiskGroupInfo asmDiskGroupInfo, int rebalancePower) {
		logger.info(MsgKey.ASM_SETTING_REBALANCE_POWER, getSID(), getHostname(), asmDiskGroupInfo.getName(), rebalancePower);
		// WAIT makes the statement return only after the rebalance completes, so this call blocks
		// for that long.
		getJDBCTemplate().execute(String.format("ALTER DISKGROUP %s REBALANCE POWER %d WAIT", quoteIdentifier(asmDiskGroupInfo.getName()), rebalancePower));
	}

	/*
	 * Set the rebalance power limit
	 * @param rebalancePower
	 */
	public void setRebalancePowerLimit(int rebalancePower) {
		logger.info(MsgKey.ASM_SETTING_REBALANCE_POWER_LIMIT, getSID(), getHostname(), rebalancePower);
		// SCOPE = MEMORY changes only the running instance; the value is not saved and is lost on
		// restart.
		getJDBCTemplate().execute(String.format("ALTER SYSTEM SET ASM_POWER_LIMIT = %d SCOPE = MEMORY", rebalancePower));
	}

	/**
	 * Reads the extent rows of one file from X$KFFXP by the file's compound number, ordered by
	 * allocation unit, and wraps them in an ASMFileExtentMap. The row mapper is given the group's
	 * allocation unit size.
	 */
	public ASMFileExtentMap queryExtentMap(ASMDiskGroupInfo asmDiskGroupInfo, ASMFileInfo asmFileInfo) {
		logger.info(MsgKey.ASM_QUERYING_EXTENT_MAP, asmFileInfo.getASMFile());

		StringBuilder fileLayoutQueryString = new StringBuilder(128);
		fileLayoutQueryString.append("SELECT X.PXN_KFFXP AS EXTENT_NUMBER, X.DISK_KFFXP AS DISK_NUMBER, X.AU_KFFXP AS ALLOCATION_UNIT ");
		if (OracleVersionCheck.is10g(queryVersion())) { 
		// on 10g SIZE_KFFXP is not queried; a constant of 1 is used instead
			fileLayoutQueryString.append(", 1 AS AU_COUNT "); 
		} else {
			fileLayoutQueryString.append(", X.SIZE_KFFXP AS AU_PER_EXTENT ");
		}
		// The compound file number is bound as a parameter rather than inlined.
		fileLayoutQueryString.append("FROM X$KFFXP X WHERE X.COMPOUND_KFFXP = ? ");
		fileLayoutQueryString.append("ORDER BY ALLOCATION_UNIT");
		List<ASMExtent> asmExtents = getJDBCTemplate().queryForMany(
			fileLayoutQueryString.toString(),
			new ASMExtentRowMapper(asmDiskGroupInfo.getAllocationUnitSize()),
			asmFileInfo.getCompoundFileNumber()
		);

		return new ASMFileExtentMap(asmExtents);
	}

	/**
	 * Delete a file or directory
	 *
	 * @param asmFileInfo
	 */
	public void deleteFile(ASMFileInfo asmFileInfo) {
		ASMFile asmFile = asmFileInfo.getASMFile();

		logger.debug(MsgKey.ASM_DELETING_FILE, asmFile);
		// The keyword is DIRECTORY or FILE according to isDirectory. The group goes in as an
		// identifier, while the path goes in as a literal with embedded quotes doubled.
		getJDBCTemplate().execute(String.format("ALTER DISKGROUP %s DROP %s %s", quoteIdentifier(asmFile.getDiskGroupName()), asmFileInfo.isDirectory() ? "DIRECTORY" : "FILE", quoteLiteral(asmFile.getAbsolutePath())));
	}

	/**
	 * Create a directory in ASM
	 *
	 * @param directory - the directory to create
	 */
	public void makeDirectory(ASMFile directory) {
		// make sure the disk group exists
		ASMDiskGroupInfo asmDiskGroupInfo = queryDiskGroup(directory.getDiskGroupName());
		// Checking first turns a missing group into an OracleException naming the directory and
		// the group, instead of a database error from ALTER DISKGROUP.
		if (asmDiskGroupInfo == null) {
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.ASM_CANNOT_CREATE_DIRECTORY_IN_NON_EXISTENT_DISK_GROUP, directory, directory.getDiskGroupName()));
		}

		logger.info(MsgKey.ASM_CREATING_DIRECTORY, directory);
		getJDBCTemplate().execute(String.format("ALTER DISKGROUP %s ADD DIRECTORY %s", quoteIdentifier(directory.getDiskGroupName()), quoteLiteral(directory.getAbsolutePath())));
	}

	/**
	 * Rejects a null name, or any name containing a double quote, with IllegalArgumentException,
	 * since such a quote would end the identifier early. Upper-casing with Locale.ENGLISH avoids
	 * locale-specific case rules and matches the UPPER(?) lookups, so data becomes "DATA".
	 */
	private static String quoteIdentifier(String name) {
		if (name == null || name.indexOf('"') >= 0) {
			throw new IllegalArgumentException(String.valueOf(name));
		}
		return "\"" + name.toUpperCase(Locale.ENGLISH) + "\"";
	}

	/**
	 * Doubles each single quote and wraps the result in single quotes, so a'b becomes 'a''b'. A
	 * null value becomes the text 'null' through String.valueOf.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Determine if an ASM disk path can be discovered by this ASM instance. 
	 *
	 * @param candidateDiskPath
	 * @return - true if the disk path is discoverable
	 */
	public boolean isDiskPathDiscoverable(String candidateDiskPath) {
		String asmDiskString = getASMDiskString();

		// Oracle default diskstring
		if (StringUtils.isEmpty(asmDiskString)) {
			// platform specific default, only used when asm_diskstring is not set
			String platform = getPlatform();
			// Falls back to a platform default only when asm_diskstring is empty. The four known
			// platforms are solaris, aix, hpux and linux; any other platform throws
			// IllegalStateException.
			if (platform.equals("solaris")) {
				asmDiskString = "/dev/rdsk/*";
			} else if (platform.equals("aix")) {
				asmDiskString =  "/dev/rhdisk*";
			} else if (platform.equals("hpux")) {
				asmDiskString =  "/dev/rdsk/*";
			} else if (platform.equals("linux")) {
				asmDiskString =  "*";
			} else {
				throw new IllegalStateException();
			}
		}

		try {
			// The disk string may list several globs separated by commas. Each glob is trimmed,
			// compiled and matched against the whole candidate path, and the first match returns
			// true. For example, with "/dev/sd*, /dev/asm*", the path /dev/sdb matches the first
			// glob.
			for (String diskstringGlob : asmDiskString.split(",")) {
				diskstringGlob = diskstringGlob.trim();
				GlobCompiler globCompiler = new GlobCompiler();
				Pattern pattern = globCompiler.compile(diskstringGlob);
				Perl5Matcher perl5Matcher = new Perl5Matcher();
				if (perl5Matcher.matches(candidateDiskPath, pattern)) {
					return true;
				}
			}
		} catch (MalformedPatternException e) {
			// A malformed glob aborts the whole check with an OracleException that reports the
			// full disk string, not just the failing entry.
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.ASM_ASM_DISKSTRING_INVALID_GLOB_SYNTAX, asmDiskString), e);
		}

		return false;
	}

	/**
	 * Read through queryParameter on each call; isDiskPathDiscoverable treats an empty result as
	 * unset.
	 */
	public String getASMDiskString() {
		return queryParameter("asm_diskstring");
	}

	/**
	 * Package-private, so classes in this package can read the platform from the injected
	 * OperatingSystem.
	 */
	String getPlatform() {
		return operatingSystem.getPlatform();
	}
}
