package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a file in an ASM disk group, together with its group number,
 * file number, incarnation and other attributes.
 */
public class ASMFileInfo {
    private ASMFile asmFile;
    private long groupNumber;
    private long fileNumber;
    private boolean isDirectory;
    private boolean isSystemCreated;
    private long referenceIndex;
    private long parentIndex;
    private long incarnation;
    private ASMFileRedundancy redundancy;
    private OracleFileType type;

    /**
     * Constructs an {@code ASMFileInfo} instance.
     * 
     * @param asmFile The file name.
     * @param groupNumber The disk group containing this file.
     * @param fileNumber The file's number in {@code groupNumber}.
     * @param isDirectory Whether or not this instance is a directory.
     * @param isSystemCreated Whether or not this instance is system created.
     * @param referenceIndex The file's reference index.
     * @param parentIndex The file's parent index.
     * @param incarnation The file's incarnation.
     * @param redundancy The file's redundancy.
     * @param type The file's Oracle type.
     */
    ASMFileInfo(ASMFile asmFile, long groupNumber, long fileNumber, boolean isDirectory, boolean isSystemCreated,
            long referenceIndex, long parentIndex, long incarnation, ASMFileRedundancy redundancy, OracleFileType type) {
        // Redundancy and type may be null when the source row has no value for them.
        this.asmFile = asmFile;
        this.fileNumber = fileNumber;
        this.groupNumber = groupNumber;
        this.isDirectory = isDirectory;
        this.isSystemCreated = isSystemCreated;
        this.referenceIndex = referenceIndex;
        this.parentIndex = parentIndex;
        this.incarnation = incarnation;
        this.redundancy = redundancy;
        this.type = type;
    }

    /**
     * Returns the compound file number of this object.
     * 
     * @return The compound file number of this object.
     */
    public long getCompoundFileNumber() {
        // Packs the group number into the bits above 24 and adds the file number, e.g. group 2,
        // file 256 gives 2 * 16777216 + 256 = 33554688. This stays unique only while fileNumber is
        // below 2^24: group 1, file 0 and group 0, file 16777216 both give 16777216.
        return (groupNumber << 24) + fileNumber;
    }

    /**
     * Returns a string that uniquely identifies this file,
     * suitable for placing in hashed collections.
     * 
     * @return A string that uniquely identifies this file,
     *         suitable for placing in hashed collections.
     */
    public String getUniqueKey() {
        // The key combines the file with its file number, so two infos for the same file with
        // different numbers get different keys.
        return asmFile.getUniqueKey(getFileNumber());
    }

    /**
     * Returns the {@link ASMFile} instance.
     * 
     * @return The {@link ASMFile} instance.
     */
    public ASMFile getASMFile() {
        return asmFile;
    }

    /**
     * Returns the instance's group number.
     * 
     * @return The instance's group number.
     */
    public long getGroupNumber() {
        return groupNumber;
    }

    /**
     * Returns the instance's file number.
     * 
     * @return The instance's file number.
     */
    public long getFileNumber() {
        return fileNumber;
    }

    /**
     * Whether or not the instance is a directory.
     * 
     * @return Whether or not the instance is a directory.
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Whether or not the instance is an alias file.
     * 
     * @return Whether or not the instance is an alias file.
     */
    public boolean isAlias() {
        // Any entry that is neither a directory nor system created counts as an alias.
        return !isDirectory && !isSystemCreated;
    }

    /**
     * Returns the instance's reference index.
     * 
     * @return The instance's reference index.
     */
    public long getReferenceIndex() {
        return referenceIndex;
    }

    /**
     * Returns the instance's parent index.
     * 
     * @return The instance's parent index.
     */
    public long getParentIndex() {
        return parentIndex;
    }

    /**
     * Returns the instance's incarnation.
     * 
     * @return The instance's incarnation.
     */
    public long getIncarnation() {
        return incarnation;
    }

    /**
     * Returns the instance's {@link ASMFileRedundancy} instance.
     * 
     * @return The instance's {@link ASMFileRedundancy} instance.
     */
    public ASMFileRedundancy getRedundancy() {
        return redundancy;
    }

    /**
     * Returns the instance's {@link OracleFileType} instance.
     * 
     * @return The instance's {@link OracleFileType} instance.
     */
    public OracleFileType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. referenceIndex and parentIndex are left out of both, so
        // infos that differ only in those are equal and collapse to one entry in a HashSet.
        return new HashCodeBuilder().append(asmFile).append(groupNumber).append(fileNumber).append(incarnation)
                .append(redundancy).append(isDirectory).append(type).append(isSystemCreated).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMFileInfo) {
            if (this == obj) {
                return true;
            }
            ASMFileInfo other = (ASMFileInfo) obj;
            // Field order here does not affect the result; it must list the same fields as
            // hashCode.
            return new EqualsBuilder().append(asmFile, other.asmFile).append(groupNumber, other.groupNumber)
                    .append(fileNumber, other.fileNumber).append(incarnation, other.incarnation)
                    .append(redundancy, other.redundancy).append(isDirectory, other.isDirectory)
                    .append(type, other.type).append(isSystemCreated, other.isSystemCreated).isEquals();
        }
        return false;
    }
}
