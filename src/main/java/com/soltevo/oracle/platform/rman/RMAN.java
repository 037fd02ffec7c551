package com.soltevo.oracle.platform.rman;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.common.IllegalOracleStateException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.database.IncarnationInfo;
import com.soltevo.oracle.database.LocalOracleDatabaseInstance;
import com.soltevo.oracle.database.OracleDatabaseInstance;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 * Abstraction class for performing RMAN operations. This class uses the RMANExecutor
 * class to actually execute the command.
 */
public class RMAN {
	private static final NALogger logger = NALogger.getLogger();
	
	private RMANExecutor rmanExecutor;
	// may be null
	private RMANCatalogInstance rmanCatalogInstance;

	/**
	 * Constructor for use when you want to use RMAN in NOCATALOG mode
	 * 
	 * @param oracleEnvironment the OracleEnvironment used to source the RMAN included
	 * in the developers environment. 
	 */
	public RMAN(OraclePlatform platform, OracleEnvironment oracleEnvironment) {
		// A null catalog instance selects NOCATALOG mode. isUsingCatalog() and
		// syncIncarnationNumber depend on this.
		this(null, new RMANExecutor(platform.createOracleShellExecutor(oracleEnvironment)));
	}
	
	/**
	 * Constructor for use when you want to use RMAN in an external catalog mode.
	 * 
	 * @param oracleEnvironment the OracleEnvironment used to source the RMAN included
	 * in the developers environment.
	 * @param rmanCatalogInstance BBRepository instance to use for catalogging backup data.
	 */
	public RMAN(OraclePlatform platform, OracleEnvironment oracleEnvironment, 
			RMANCatalogInstance rmanCatalogInstance) {
		// The catalog's TNS descriptor is handed to the executor so commands connect to the
		// catalog.
		this(rmanCatalogInstance, 
				new RMANExecutor(platform.createOracleShellExecutor(oracleEnvironment), 
						rmanCatalogInstance.getTNSNameJDBCDescriptor()));
	}

	/**
	 * Constructor taking an already built executor.
	 */
	RMAN(RMANCatalogInstance rmanCatalogInstance, RMANExecutor rmanExecutor) {
		this.rmanCatalogInstance = rmanCatalogInstance;
		this.rmanExecutor = rmanExecutor;
	}
	
	public boolean isUsingCatalog() {
		return rmanCatalogInstance != null;
	}

	/**
	 * Catalog the files specified in <code>rmanCatalogables</code>.
	 * 
	 * @param localInstance the local instance of the database
	 * @param rmanCatalogables the files to catalog
	 * @param tag a tag to add to the database files
	 */
	public void catalog(LocalOracleDatabaseInstance localInstance, Set<? extends RMANCatalogable> rmanCatalogables, String tag) {
		catalog(localInstance, rmanCatalogables, tag, localInstance.queryState());
	}

	/**
	 * Catalog the files specified in <code>rmanCatalogables</code>.
	 * 
	 * @param localInstance the local instance of the database
	 * @param rmanCatalogables the files to catalog
	 * @param tag a tag to add to the database files
	 * @param localInstanceState the state of <code>localInstance</code>
	 */
	public void catalog(LocalOracleDatabaseInstance localInstance, Set<? extends RMANCatalogable> rmanCatalogables, String tag,
			OracleState localInstanceState) {
		logger.info(MsgKey.PLATFORM_RMAN_CATALOGUING_FILE_SET, rmanCatalogables);

		RMANCommand command = new RMANCommand();
		Map<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByType = this.groupByOracleFileType(rmanCatalogables);
		for (Map.Entry<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByTypeEntry : rmanCatalogablesGroupedByType
				.entrySet()) {

			// Every type is checked against the same localInstanceState captured by the caller. An
			// unsupported type throws after earlier types may already have moved the instance, but
			// before anything is sent to RMAN.
			transitionUpToRequiredState(rmanCatalogablesGroupedByTypeEntry.getKey(), localInstance, localInstanceState);
			String prefix, suffix;
			switch (rmanCatalogablesGroupedByTypeEntry.getKey()) {
			case DATAFILE:
				prefix = "CATALOG DATAFILECOPY"; //$NON-NLS-1$
				suffix = "TAG='" + tag + '\''; //$NON-NLS-1$
				break;
			case CONTROLFILE:
				prefix = "CATALOG CONTROLFILECOPY"; //$NON-NLS-1$
				suffix = ""; //$NON-NLS-1$
				break;
			default:
				throw new IllegalArgumentException("Invalid RMAN file type: " + rmanCatalogablesGroupedByTypeEntry.getKey()); //$NON-NLS-1$
			}

			command.addStatement(buildBatchStatement(rmanCatalogablesGroupedByTypeEntry,prefix,suffix));
		}
		// All statements for all types go to RMAN in one execution.
		rmanExecutor.execute(command);
	}

	/**
	 * Builds one multi-line statement, for example:
	 */
	private String buildBatchStatement(Map.Entry<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByTypeEntry, String prefix, String suffix) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		printWriter.println(prefix);
		Iterator<RMANCatalogable> iterator = rmanCatalogablesGroupedByTypeEntry.getValue().iterator();
		while (iterator.hasNext()) { 
			RMANCatalogable rmanCatalogable = iterator.next();
			printWriter.print("'"); //$NON-NLS-1$
			printWriter.print(rmanCatalogable.getAbsolutePath());
			printWriter.print("'"); //$NON-NLS-1$
			if (iterator.hasNext()) {
				printWriter.println(","); //$NON-NLS-1$
			}
		}

		printWriter.println();
		printWriter.print(suffix);
		printWriter.println(";"); //$NON-NLS-1$
		printWriter.flush();
		return stringWriter.toString();
	}
	
	/**
	 * Map RMANCatalogables into RMANCatalogables grouped by OracleFileType.  Iterates
	 * from the Collection passed in.  So the ordering of the passed in Collection 
	 * will be retained.
	 */
	private Map<OracleFileType,Set<RMANCatalogable>> groupByOracleFileType(Set<? extends RMANCatalogable> rmanCatalogables) {
		// LinkedHashMap and LinkedHashSet keep the first-seen order of types and files, so
		// statements follow the caller's set order within each type.
		Map<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByType = new LinkedHashMap<OracleFileType, Set<RMANCatalogable>>();
		for (RMANCatalogable catalogable : rmanCatalogables) {
			Set<RMANCatalogable> catalogablesOfSameType = rmanCatalogablesGroupedByType.get(catalogable.getFileType());
			if (catalogablesOfSameType == null) {
				catalogablesOfSameType = new LinkedHashSet<RMANCatalogable>();
				rmanCatalogablesGroupedByType.put(catalogable.getFileType(), catalogablesOfSameType);
			}
			catalogablesOfSameType.add(catalogable);
		}
		return rmanCatalogablesGroupedByType;
	}
	
	/**
	 * Uncatalog a set of files. Files that RMAN reports as failing with
	 * RMAN-06015, RMAN-06046, RMAN-06090 or RMAN-20001 are skipped and
	 * the remaining files are retried.
	 * 
	 * @param rmanCatalogables the files to uncatalog
	 */
	public void uncatalog(Set<? extends RMANCatalogable> rmanCatalogables) {
		logger.info(MsgKey.PLATFORM_RMAN_UNCATALOGUING_FILE_SET, rmanCatalogables);

		Set<RMANCatalogable> toUncatalog = new LinkedHashSet<RMANCatalogable>(rmanCatalogables);
		// Retries until every file is handled. A failure naming one file takes only that file out
		// of the set, so each pass shrinks the set and an empty set ends the loop.
		for (;;)
			try {
				doUncatalog(toUncatalog);

				// only get here if all the above calls succeed
				
				recordSuccessesAndFailures(toUncatalog, null);
				return;
			} catch (RMANException e) {
				// Only these four RMAN errors are skipped, and the path is taken as the last run
				// of non-whitespace after a colon on the matching line. Any other error stops the
				// loop and is rethrown.
				Pattern pattern = Pattern.compile("RMAN-(06015|06046|06090|20001):.*:\\s*(\\S+)"); //$NON-NLS-1$
				Matcher matcher = pattern.matcher(e.getMessage());
				if (matcher.find()) {
					String failedFilePath = matcher.group(2);
					logger.debug(MsgKey.PLATFORM_RMAN_UNCATALOGUING_FILE_FAILED, e, failedFilePath);
					recordSuccessesAndFailures(toUncatalog, failedFilePath);
				} else
					throw e;
			}
	}

	private void doUncatalog(Set<? extends RMANCatalogable> rmanCatalogables) {
		// An empty set sends nothing to RMAN. This is what ends the retry loop in uncatalog.
		if (rmanCatalogables.isEmpty()) return;

		RMANCommand command = new RMANCommand();

		
		Map<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByType = this.groupByOracleFileType(rmanCatalogables);
		for (Map.Entry<OracleFileType, Set<RMANCatalogable>> rmanCatalogablesGroupedByTypeEntry : rmanCatalogablesGroupedByType
				.entrySet()) {
			String prefix, suffix;
			suffix = "UNCATALOG";
			switch (rmanCatalogablesGroupedByTypeEntry.getKey()) {
			case DATAFILE:
				prefix = "CHANGE DATAFILECOPY";
				break;
			case CONTROLFILE:
				prefix = "CHANGE CONTROLFILECOPY";
				break;
			default:
				throw new IllegalArgumentException("Invalid RMAN file type: " + rmanCatalogablesGroupedByTypeEntry.getKey());
			}
			command.addStatement(buildBatchStatement(rmanCatalogablesGroupedByTypeEntry, prefix, suffix));
		}
		
		
		rmanExecutor.execute(command);
	}
	
	/**
	 * A failed statement uncatalogues none of its files, so only failedFilePath leaves the set,
	 * logged as failed, and the other files stay for the next pass. With a null path, or a path
	 * that matches nothing, the whole set is cleared and logged as uncatalogued.
	 */
	private void recordSuccessesAndFailures(Set<? extends RMANCatalogable> rmanCatalogables, String failedFilePath) {
		if (failedFilePath != null && rmanCatalogables.removeIf(c -> failedFilePath.equals(c.getAbsolutePath()))) {
			logger.warn(MsgKey.PLATFORM_RMAN_UNCATALOGUING_FILE_FAILED, failedFilePath);
			return;
		}
		for (Iterator<? extends RMANCatalogable> i = rmanCatalogables.iterator(); i.hasNext();) {
			RMANCatalogable rmanCatalogable = i.next();
			String filePath = rmanCatalogable.getAbsolutePath();

			i.remove();

			logger.debug(MsgKey.PLATFORM_RMAN_UNCATALOGUING_FILE_SUCCESS, filePath);
		}
	}
	
	/**
	 * Synchronized so only one restore builds and runs its RMAN command at a time on this object.
	 */
	private synchronized Map<ASMFile, ASMFile> restore(LocalOracleDatabaseInstance localInstance, OracleState localInstanceState,
			ASMFileSystemState asmFileSystemState, String rmanTag, OracleFileType oracleFileType, Map<ASMFile, ASMFile> sourceToDesiredDestinationMap) {

		transitionUpToRequiredState(oracleFileType, localInstance, localInstanceState);
	    RMANCommand rmanCommand = new RMANCommand();
		Map<ASMFile, ASMFile> sourceToActualDestinationMap = new HashMap<ASMFile, ASMFile>();
	    for (Map.Entry<ASMFile, ASMFile> entry : sourceToDesiredDestinationMap.entrySet()) {
			ASMFile srcASMFile = entry.getKey();
			ASMFile destASMFile = entry.getValue();
	        switch (oracleFileType) {
	            case DATAFILE: {
		            // we have to do this here or RMAN will fail because the incarnation of the database in the RMAN
		            // catalog does not match the incarnation of the database in the system control file
		            if (isUsingCatalog())
		                syncIncarnationNumber(localInstance);
		            
		            if (destASMFile.isAlias() || asmFileSystemState.exists(destASMFile)) {
		                // The destination already has a usable name, so the actual destination
		                // equals the desired one and no output parsing is needed for it.
		                rmanCommand.addStatement("RESTORE DATAFILE '" + destASMFile.getAbsolutePath() + "' FROM TAG='" + rmanTag + "';");
		                sourceToActualDestinationMap.put(srcASMFile, destASMFile);
		                logger.info(MsgKey.PLATFORM_RMAN_RESTORING_FILE, srcASMFile, destASMFile);
		            } else {
						// SET NEWNAME is only accepted inside a RUN block. SWITCH DATAFILE ALL
						// then points the control file at the newly restored copy.
						rmanCommand.addStatement("RUN {");
						// With no alias or existing file at the destination, RMAN is given only
						// the disk group (for example "+DATA") and chooses the file name itself.
						// That name is read back from the output after execute.
						String diskGroup = '+' + destASMFile.getDiskGroupName();
						rmanCommand.addStatement("SET NEWNAME FOR DATAFILE '" + destASMFile.getAbsolutePath() + "' TO '" + diskGroup + "';");
			            rmanCommand.addStatement("RESTORE DATAFILE '" + destASMFile.getAbsolutePath() + "' FROM TAG='" + rmanTag + "';");
			            rmanCommand.addStatement("SWITCH DATAFILE ALL;");
			            rmanCommand.addStatement("}");
		                logger.info(MsgKey.PLATFORM_RMAN_RESTORING_FILE, srcASMFile, diskGroup);
		            }
		            break;
	            }
	            case CONTROLFILE: {
		            if (destASMFile.isAlias() || asmFileSystemState.exists(destASMFile)) {
	                    rmanCommand.addStatement("RESTORE CONTROLFILE TO '" + destASMFile.getAbsolutePath() + "' FROM '" + srcASMFile.getAbsolutePath() + "';");	                    
	                    sourceToActualDestinationMap.put(srcASMFile, destASMFile);
	                    logger.info(MsgKey.PLATFORM_RMAN_RESTORING_FILE, srcASMFile, destASMFile);
		            } else {
	                    // Without TO, RMAN restores to the locations in the instance's
	                    // CONTROL_FILES parameter. The destination is therefore only known from
	                    // the output.
	                    rmanCommand.addStatement("RESTORE CONTROLFILE FROM '" + srcASMFile.getAbsolutePath() + "';");
	                    logger.info(MsgKey.PLATFORM_RMAN_RESTORING_FILE_CONTROL_PARAM, srcASMFile);
		            }
		            break;
	            }
	        }
	    }

        RMANResult rmanResult = rmanExecutor.execute(rmanCommand);

        // RMAN will call database files something different. During a restore,
        // RMAN will tell you what it calls the file it restored.
        switch (oracleFileType) {
        	case DATAFILE: {
        		Map<ASMFile, ASMFile> outputFiles = extractOutputFilesForDatafiles(rmanResult);
        		for (Map.Entry<ASMFile, ASMFile> entry : sourceToDesiredDestinationMap.entrySet()) {
	        		ASMFile srcASMFile = entry.getKey();
	        		ASMFile destASMFile = entry.getValue();
	        		if (!sourceToActualDestinationMap.containsKey(srcASMFile)) {
	        			// Lookup relies on ASMFile equality between the source path and the input
	        			// file path RMAN printed. A missing entry fails the whole restore.
	        			ASMFile restoredASMFile = outputFiles.get(srcASMFile);
	        			if (restoredASMFile == null)
	        				throw new RMANException(MessageBundle.localizeMessage(
	        						MsgKey.PLATFORM_RMAN_CANNOT_EXTRACT_OUTPUT_FILENAME, srcASMFile, rmanResult));
		                logger.info(MsgKey.PLATFORM_RMAN_RESTORED_FILE, srcASMFile, restoredASMFile);
		                sourceToActualDestinationMap.put(srcASMFile, restoredASMFile);
	        		}
        		}
        		break;
        	}
        	case CONTROLFILE: {
        		Set<ASMFile> outputFiles = extractOutputFilesForControlfiles(rmanResult);
        		for (Map.Entry<ASMFile, ASMFile> entry : sourceToDesiredDestinationMap.entrySet()) {
	        		ASMFile srcASMFile = entry.getKey();
	        		if (!sourceToActualDestinationMap.containsKey(srcASMFile)) {
	        			// Every control file source not already mapped gets the same restored
	        			// file, the first one the HashSet yields, which is arbitrary if RMAN
	        			// reported several. If none was parsed, next() throws
	        			// NoSuchElementException.
	        			ASMFile restoredASMFile = outputFiles.iterator().next();
		                sourceToActualDestinationMap.put(srcASMFile, restoredASMFile);
	        		}
        		}
        		break;
        	}
        }
        
        return sourceToActualDestinationMap;
	}
	
	private void transitionUpToRequiredState(OracleFileType fileType, LocalOracleDatabaseInstance localInstance, OracleState localInstanceState) {
		OracleState requiredDatabaseState = null;
        switch (fileType) {
            case DATAFILE: {
            	// Datafile copies need at least a mounted database. Control file copies need only
            	// a started instance.
            	requiredDatabaseState = OracleState.MOUNTED;
                break;
            }
            case CONTROLFILE: {
            	requiredDatabaseState = OracleState.STARTED;
                break;
            }
            default:
				throw new IllegalArgumentException("Invalid RMAN file type: " + fileType); //$NON-NLS-1$
        }
        
        // Only moves the instance up, never down. This relies on the declaration order of
        // OracleState constants, since enum compareTo uses the ordinal.
        if (localInstanceState.compareTo(requiredDatabaseState) < 0)
        	localInstance.transitionState(localInstanceState, requiredDatabaseState);
	}
	
	// This thing is really version-dependent in terms of whitespace.
	// For 11g rman, the whitespace string is: "output file name="
	// For 10g rman, the whitespace string is: "output filename="
	private static final Pattern RMAN_OUTPUT_FILENAME_PATTERN = Pattern.compile("output file\\s*name=(\\S+).*");
	private static final Pattern RMAN_INPUT_FILENAME_PATTERN = Pattern.compile("input datafile copy .+? file\\s*name=(\\S+).*");
	/**
	 * An RMAN prompt echo marks the start of a new command in the output.
	 */
	private static final Pattern RMAN_PROMPT_PATTERN = Pattern.compile("RMAN> .*");
	
	public Map<ASMFile, ASMFile> extractOutputFilesForDatafiles(RMANResult rmanResult) {
		Map<ASMFile, ASMFile> outputFiles = new HashMap<ASMFile, ASMFile>();

		String inputFile = null;

		// Pairs each "input datafile copy ... file name=X" line with the "output file name=Y"
		// lines after it. The pair is cleared only by an "RMAN> " prompt line, so a second input
		// line before the next prompt is not picked up, and every output line until the prompt
		// maps to the same input.
		for (String line : rmanResult.getRawShellResult().getStdOut()) {
			if (RMAN_PROMPT_PATTERN.matcher(line).matches())
				inputFile = null;

			if (inputFile == null) {
				Matcher matcher = RMAN_INPUT_FILENAME_PATTERN.matcher(line);
				if (matcher.matches())
					inputFile = matcher.group(1);
				else
					continue;
			}
			
			Matcher matcher = RMAN_OUTPUT_FILENAME_PATTERN.matcher(line);
			if (matcher.matches()) {
				String outputFile = matcher.group(1);
				outputFiles.put(new ASMFile(inputFile), new ASMFile(outputFile));
			}
		}
		
		return outputFiles;
	}

	public Set<ASMFile> extractOutputFilesForControlfiles(RMANResult rmanResult) {
		Set<ASMFile> outputFiles = new HashSet<ASMFile>();

		for (String line : rmanResult.getRawShellResult().getStdOut()) {
			Matcher matcher = RMAN_OUTPUT_FILENAME_PATTERN.matcher(line);
			if (matcher.matches()) {
				String outputFile = matcher.group(1);
				outputFiles.add(new ASMFile(outputFile));
			}
		}

		return outputFiles;
	}

	private static final Transformer<RMANCatalogable,ASMFile> RMAN_CATALOGABLE_TO_ASM_FILE_TRANSFORMER =
		new Transformer<RMANCatalogable, ASMFile>() {
			public ASMFile transform(RMANCatalogable rmanCatalogable) {
				return new ASMFile(rmanCatalogable.getAbsolutePath());
			}
		};
		
	public synchronized Map<ASMFile, ASMFile>  copy(LocalOracleDatabaseInstance localInstance, ASMFileSystemState asmFileSystemState, 
			Map<RMANCatalogable, RMANCatalogable> sourceToDestinationMap) {
		
		// Temporary tag used to find the catalogued copies during restore, for example "SM_TMP_"
		// followed by the current time in milliseconds.
		String rmanTag = "SM_TMP_" + System.currentTimeMillis();

		// Partition order comes from a HashMap, so the order of the datafile and control file
		// passes is unspecified.
		Map<OracleFileType, Map<RMANCatalogable, RMANCatalogable>> partitonedMap = partitionByOracleFileType(sourceToDestinationMap);
		
		Map<ASMFile, ASMFile> result = new HashMap<ASMFile, ASMFile>();
		
		for (Map.Entry<OracleFileType, Map<RMANCatalogable, RMANCatalogable>> entry : partitonedMap.entrySet()) {
			OracleFileType oracleFileType = entry.getKey();
			Map<RMANCatalogable, RMANCatalogable> sourceToDestinationMapForPartition = entry.getValue();
			Set<RMANCatalogable> sourceFiles = sourceToDestinationMapForPartition.keySet();
			
			// catalog -> restore -> uncatalog ... but in the case of control files there is no need to catalog before the restore
			boolean mustCatalogBeforeRestore = oracleFileType != OracleFileType.CONTROLFILE;  
			if (mustCatalogBeforeRestore)
				catalog(localInstance, sourceFiles, rmanTag);
			
			try {
				Map<ASMFile, ASMFile> transformedMap = CollectionUtils.transform(sourceToDestinationMapForPartition,
						RMAN_CATALOGABLE_TO_ASM_FILE_TRANSFORMER, RMAN_CATALOGABLE_TO_ASM_FILE_TRANSFORMER);
				// The state is read again, as the catalog step or an earlier partition may have moved it.
				result.putAll(restore(localInstance, localInstance.queryState(),
						asmFileSystemState, rmanTag, oracleFileType, 
						transformedMap));
			} finally {
				// Runs even when the restore throws, so the temporary catalog entries are removed.
				// It is not reached if catalog itself throws.
				if (mustCatalogBeforeRestore)
					uncatalog(sourceFiles);
			}
		}

		return result;
	}

	private Map<OracleFileType, Map<RMANCatalogable, RMANCatalogable>> partitionByOracleFileType(Map<RMANCatalogable, RMANCatalogable> rmanCatalogables) {
		Map<OracleFileType,  Map<RMANCatalogable, RMANCatalogable>> result = new HashMap<OracleFileType, Map<RMANCatalogable, RMANCatalogable>>();
		
		for (Map.Entry<RMANCatalogable, RMANCatalogable> entry : rmanCatalogables.entrySet()) {
			RMANCatalogable source = entry.getKey();
			RMANCatalogable destination = entry.getValue();
			// Source and destination must have the same file type. Spring's Assert.isTrue throws
			// IllegalArgumentException otherwise.
			Assert.isTrue(source.getFileType() == destination.getFileType());
			
			OracleFileType oracleFileType = source.getFileType();
			Map<RMANCatalogable, RMANCatalogable> map = result.get(oracleFileType);
			if (map == null) {
				map = new HashMap<RMANCatalogable, RMANCatalogable>();
				result.put(oracleFileType, map);
			}
			
			map.put(source, destination);
		}
		return result;
	}

	/**
	 * This is the core of the method that reconciles a database to a open
	 * resetlogs.
	 * 
	 * <p>
	 * Each time a database performs a resetlogs it bumps up the incarnation
	 * number.  Each time a database opens a backup control file is bumps up the
	 * incarnation number.
	 * </p>
	 * 
	 * <p>
	 * Adjusts the BBRepository backup coordination state for the database to match
	 * the incarnation in the control file whenever possible.
	 * </p>
	 * 
	 * @param oracleInstance the instance who's control file incarnation we'll sync the repository with
	 */
	public void syncIncarnationNumber(OracleDatabaseInstance oracleInstance) {
		// Needs a catalog: rmanCatalogInstance is null in NOCATALOG mode, so only call this when
		// isUsingCatalog() is true.
		IncarnationInfo databaseIncarnationInfo = oracleInstance.queryCurrentIncarnation();
		logger.internal("Database incarnation: %s\n", databaseIncarnationInfo.toIncarnationString()); //$NON-NLS-1$
		
		long dbid = oracleInstance.queryDBID();
		
		IncarnationInfo currentRMANIncarnationInfo = rmanCatalogInstance.queryCurrentIncarnationForDatabase(dbid);
		if (currentRMANIncarnationInfo == null)
			throw new RMANException(MessageBundle.localizeMessage(MsgKey.PLATFORM_RMAN_UNABLE_TO_LOOKUP_CURRENT_INCARNATION, rmanCatalogInstance));
		logger.internal("RMAN incarnation: %s\n", currentRMANIncarnationInfo); //$NON-NLS-1$
		
		if (currentRMANIncarnationInfo.incarnationEquals(databaseIncarnationInfo)) return;
		
		// assert the incarnation should only be bumped up when the database is mounted
        OracleState localInstanceOracleState = oracleInstance.queryState();
		// The catalog incarnation is only reset while the database is mounted. In any other state
		// this throws before anything changes.
		if (localInstanceOracleState != OracleState.MOUNTED)
			throw new IllegalOracleStateException(MessageBundle.localizeMessage(MsgKey.PLATFORM_RMAN_ILLEGAL_STATE_FOR_INCARNATION_RESET, 
					oracleInstance, localInstanceOracleState), 
					localInstanceOracleState, 
					OracleState.MOUNTED);

		// The catalog incarnation is matched on both resetlogs change number and resetlogs time.
		IncarnationInfo newIncarnation = rmanCatalogInstance.queryIncarnationForDatabase(dbid, 
				databaseIncarnationInfo.getResetLogsChangeNum(), 
				databaseIncarnationInfo.getResetLogsTime());

		// The catalog has no incarnation matching the database's resetlogs change; bail out here.
		if (newIncarnation == null)
			throw new RMANException(MessageBundle.localizeMessage(
					MsgKey.PLATFORM_RMAN_UNABLE_TO_LOOKUP_INCARNATION_WITH_RESETLOGS_CHANGE, 
					oracleInstance, databaseIncarnationInfo.getResetLogsChangeNum(), rmanCatalogInstance));

		resetDatabaseToIncarnation(newIncarnation.getIncarnationKey());
	}
	
	private void resetDatabaseToIncarnation(long incarnationKey) {
    	logger.info(MsgKey.PLATFORM_RMAN_RESETTING_R_M_A_N_CATALOG_INCARNATION, incarnationKey);
    	RMANCommand command = new RMANCommand("RESET DATABASE TO INCARNATION " + incarnationKey + ';'); //$NON-NLS-1$
   		rmanExecutor.execute(command);
	}
	
	/**
	 * Runs RESET DATABASE through RMAN.
	 */
	public void resetDatabase() {
		logger.info(MsgKey.PLATFORM_RMAN_RESET_DATABASE);
		rmanExecutor.execute(new RMANCommand("RESET DATABASE;")); //$NON-NLS-1$
	}

	/**
	 * Catalogs all the files and directories starting with the given pattern,
	 * without prompting.
	 */
	public void catalogStartWith(String pattern) {
		// NOPROMPT skips RMAN's confirmation question. The pattern is placed verbatim between
		// single quotes.
		rmanExecutor.execute(new RMANCommand(String.format("CATALOG START WITH '%s' NOPROMPT;", pattern))); //$NON-NLS-1$
	}
	
	public RMANExecutor getRMANExecutor() {
		return rmanExecutor;
	}
}
