package com.soltevo.oracle.asm;

import com.soltevo.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the state of an ASM file system, indexing file infos by file,
 * compound file number and parent index, and disk group infos by name.
 */
public class ASMFileSystemState {
    /**
     * Disk group names are stored upper-cased so that lookups ignore case.
     */
    private Map<String, ASMDiskGroupInfo> asmDiskGroupInfoMap = new HashMap<String, ASMDiskGroupInfo>();
    private Map<ASMFile, ASMFileInfo> asmFileInfoByFile = new HashMap<ASMFile, ASMFileInfo>();
    private Map<Long, Set<ASMFileInfo>> asmFileInfoByCompoundFileNumber = new HashMap<Long, Set<ASMFileInfo>>();
    private Map<Long, Set<ASMFileInfo>> asmFileInfoByParentIndex = new HashMap<Long, Set<ASMFileInfo>>();

    /**
     * File infos and disk groups are indexed separately, so the order of the two loops does not
     * matter. A later entry for the same file or group name replaces an earlier one in the
     * single-valued maps.
     */
    ASMFileSystemState(List<ASMFileInfo> asmFileInfos, List<ASMDiskGroupInfo> asmDiskGroupInfos) {
        for (ASMFileInfo asmFileInfo : asmFileInfos) {
            addASMFileInfo(asmFileInfo);
        }
        for (ASMDiskGroupInfo asmDiskGroupInfo : asmDiskGroupInfos) {
            addASMDiskGroupInfo(asmDiskGroupInfo);
        }
    }

    /**
     * Returns the {@link ASMFileInfo} instance matching the fully qualified file name.
     * 
     * @param asmFile The fully qualified file name.
     * @return The {@link ASMFileInfo} instance matching the fully qualified file name.
     */
    public ASMFileInfo getASMFileInfo(ASMFile asmFile) {
        return asmFileInfoByFile.get(asmFile);
    }

    /**
     * Returns the set of {@link ASMFileInfo} instances matching the compound
     * file number.
     * 
     * @param compoundFileNumber The number of the file to fetch the info for.
     * @return The set of {@link ASMFileInfo} instances matching the compound
     *         file number.
     */
    public Set<ASMFileInfo> getAllASMFileInfosWithCompoundFileNumber(long compoundFileNumber) {
        // A compound number can be shared by several infos, so this yields a set. A number with no
        // match goes through CollectionUtils.nullSafe instead of returning the map's null.
        return CollectionUtils.nullSafe(asmFileInfoByCompoundFileNumber.get(compoundFileNumber));
    }

    /**
     * Returns the set of {@link ASMFileInfo} instances matching the parent index.
     * 
     * @param parentIndex The parent index of the files to fetch the info for.
     * @return The set of {@link ASMFileInfo} instances matching the parent index.
     */
    public Set<ASMFileInfo> getAllASMFileInfosWithParentIndex(long parentIndex) {
        return CollectionUtils.nullSafe(asmFileInfoByParentIndex.get(parentIndex));
    }

    /**
     * Returns the {@link ASMDiskGroupInfo} instance with the matching disk group name.
     * 
     * @param asmFile The fully qualified file name.
     * @return The {@link ASMDiskGroupInfo} instance with the matching disk group name.
     */
    public ASMDiskGroupInfo getASMDiskGroupInfo(ASMFile asmFile) {
        return getASMDiskGroupInfo(asmFile.getDiskGroupName());
    }

    /**
     * Returns the {@link ASMDiskGroupInfo} instance with the matching disk group name.
     * 
     * @param diskGroupName The disk group name.
     * @return The {@link ASMDiskGroupInfo} instance with the matching disk group name.
     */
    public ASMDiskGroupInfo getASMDiskGroupInfo(String diskGroupName) {
        // Upper-cased here as on insert, so "data" and "DATA" find the same group; a null name
        // throws NullPointerException.
        return asmDiskGroupInfoMap.get(diskGroupName.toUpperCase());

    }

    /**
     * Returns whether or not the file is a directory.
     * 
     * @param asmFile The file to check.
     * @return Whether or not the file is a directory.
     */
    public boolean isDirectory(ASMFile asmFile) {
        // Throws NullPointerException when the file is not known; check exists first.
        return getASMFileInfo(asmFile).isDirectory();
    }

    /**
     * Returns whether or not the file exists.
     * 
     * @param asmFile The file to check.
     * @return Whether or not the file exists.
     */
    public boolean exists(ASMFile asmFile) {
        // Disk groups are looked up in the disk group map, since they have no file info entry.
        if (asmFile.isDiskGroup()) {
            return getASMDiskGroupInfo(asmFile) != null;
        }
        return getASMFileInfo(asmFile) != null;
    }

    private void addASMFileInfo(ASMFileInfo asmFileInfo) {
        // Replaces any earlier info for the same file here, while the earlier info stays in the
        // compound and parent sets below.
        asmFileInfoByFile.put(asmFileInfo.getASMFile(), asmFileInfo);
        long compoundFileNumber = asmFileInfo.getCompoundFileNumber();
        Set<ASMFileInfo> filesWithCompoundIndexSet = asmFileInfoByCompoundFileNumber.get(compoundFileNumber);
        if (filesWithCompoundIndexSet == null) {
            filesWithCompoundIndexSet = new HashSet<ASMFileInfo>();
            asmFileInfoByCompoundFileNumber.put(compoundFileNumber, filesWithCompoundIndexSet);
        }
        // The set uses ASMFileInfo equality, so infos equal in all compared fields are kept once.
        filesWithCompoundIndexSet.add(asmFileInfo);
        long parentIndex = asmFileInfo.getParentIndex();
        Set<ASMFileInfo> filesWithParentSet = asmFileInfoByParentIndex.get(parentIndex);
        if (filesWithParentSet == null) {
            filesWithParentSet = new HashSet<ASMFileInfo>();
            asmFileInfoByParentIndex.put(parentIndex, filesWithParentSet);
        }
        filesWithParentSet.add(asmFileInfo);
    }

    private void addASMDiskGroupInfo(ASMDiskGroupInfo asmDiskGroupInfo) {
        asmDiskGroupInfoMap.put(asmDiskGroupInfo.getName().toUpperCase(), asmDiskGroupInfo);
    }
}
