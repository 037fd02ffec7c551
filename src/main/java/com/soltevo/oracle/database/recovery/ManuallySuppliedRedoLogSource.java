/*
 * Supplies redo logs registered through addRedoLog rather than found automatically. Logs are
 * grouped by thread number into sequences kept sorted by first change number. satisfy looks up the
 * requested thread's sequence and returns the first log whose range covers the change number, or
 * null if there is none. Logs that recovery suggests are always refused.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.logging.MsgKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Supplies archived or online logs that were supplied to it by an outside party.
 */
public class ManuallySuppliedRedoLogSource implements RedoLogSource {

	final static NALogger logger = NALogger.getLogger(ManuallySuppliedRedoLogSource.class);
	
	/**
	 * Maps a redo thread number to its sequence; a sequence is created when the first log for that
	 * thread is added.
	 */
	private Map<Long, RedoLogSequence> redoLogSequenceByThread = new HashMap<Long, RedoLogSequence>();
	
	
	public void addRedoLog(String fileName, long threadNumber, long firstChangeNumber, long nextChangeNumber) {
		RedoLogSequence redoLogSequence = redoLogSequenceByThread.get(threadNumber);
		if (redoLogSequence == null) {
			redoLogSequence = new RedoLogSequence();
			redoLogSequenceByThread.put(threadNumber, redoLogSequence);
		}
		redoLogSequence.insertRedoLog(new RedoLogMetaData(fileName, firstChangeNumber, nextChangeNumber));
	}
	
	public String satisfy(RedoLogRequest redoLogRequest) {
		logger.debug(MsgKey.DATABASE_RECOVERY_LOOKING_UP_REDO_LOG_FOR_THREAD_AND_CHANGE_NUMBER, 
				redoLogRequest.getThreadNumber(),redoLogRequest.getChangeNumber());
		RedoLogSequence redoLogSequence = redoLogSequenceByThread.get(redoLogRequest.getThreadNumber());
	    if (redoLogSequence == null) {
	    	logger.debug(MsgKey.DATABASE_RECOVERY_COULD_NOT_FIND_ANY_REDO_LOGS_FOR_REDO_THREAD, redoLogRequest.getThreadNumber());	
	    	return null;
	    } 
	    // A null file name here means the thread has logs but none covers the change number.
	    String fileName = redoLogSequence.find(redoLogRequest.getChangeNumber());
	    if (fileName == null) {
	    	logger.debug(MsgKey.DATABASE_RECOVERY_COULD_NOT_FIND_ANY_REDO_LOGS_FOR_REDO_THREAD_AND_CHANGE_NUMBER, 
	    			redoLogRequest.getThreadNumber(),redoLogRequest.getChangeNumber());	    	
	    }
	    return fileName;
	}

	// suggested logs are never tried; only the supplied ones are used
	public boolean shouldTry(String suggestion, RedoLogRequest redoLogKey) {
		return false;
	}

	static class RedoLogSequence {
		public RedoLogSequence() {
			redoLogs = new LinkedList<RedoLogMetaData>();
		}

		private List<RedoLogMetaData> redoLogs;

		public void insertRedoLog(RedoLogMetaData redoLog) {
			// The list is searched by first change number alone. A log whose first change number
			// matches one already present is silently dropped. Otherwise the negative result gives
			// the insertion point: with firsts 100 and 300, inserting 200 returns -2, so it goes
			// at index 1.
			int index = Collections.binarySearch(redoLogs, redoLog);
			if (index < 0) {
				int insertIndex = -index -1;
				redoLogs.add(insertIndex, redoLog);
			}
		}
		
		/**
		 * @return fileName of the redo log covering changeNumber. NULL if its not found.
		 */
		String find (long changeNumber) {
			// This is a linear scan in first-change order, and the next change number is
			// exclusive. A log spanning 100 to 200 covers 199 but not 200, and a log starting at
			// 200 is needed for that change.
			for (RedoLogMetaData redoLog : redoLogs) {
				if (redoLog.getFirstChangeNumber() <= changeNumber
						&& redoLog.getNextChangeNumber() > changeNumber) {
					return redoLog.getFileName();
				}
			}
			return null;
		}
		
		@Override
		public String toString() {
			return redoLogs.toString();
		}
	}
	
	static class RedoLogMetaData implements Comparable<RedoLogMetaData> {

		private String fileName;
		private long firstChangeNumber;
		private long nextChangeNumber;

		RedoLogMetaData (String fileName, long firstChangeNumber, long nextChangeNumber) {
			this.fileName = fileName;
			this.firstChangeNumber = firstChangeNumber;
			this.nextChangeNumber = nextChangeNumber;
		}
		
		long getFirstChangeNumber() {
			return firstChangeNumber;
		}
		
		long getNextChangeNumber() {
			return nextChangeNumber;
		}
		
		String getFileName () {
			return fileName;
		}

		/**
		 * Ordering and equality for the binary search depend only on the first change number; the
		 * file name and next change number are ignored.
		 */
		public int compareTo(RedoLogMetaData rhs) {
			return Long.compare(this.firstChangeNumber, rhs.firstChangeNumber);
		}
		
		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}		
		
	}
}
