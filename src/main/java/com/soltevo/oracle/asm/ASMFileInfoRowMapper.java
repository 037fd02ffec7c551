/*
 * Builds one ASMFileInfo from a result row by reading ten columns by position: path, file number,
 * group number, two Y/N flags, reference and parent indexes, incarnation, redundancy and file
 * type.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

class ASMFileInfoRowMapper implements RowMapper<ASMFileInfo> {
    @Override
    public ASMFileInfo mapRow(SoftResultSet resultSet) {
        String fullPath = resultSet.getString(1);
        long fileNumber = resultSet.getLong(2);
        long groupNumber = resultSet.getLong(3);
        // Only "Y", in either case, gives true; a null or any other value gives false.
        boolean isDirectory = "Y".equalsIgnoreCase(resultSet.getString(4));
        boolean isSystemCreated = "Y".equalsIgnoreCase(resultSet.getString(5));
        long referenceIndex = resultSet.getLong(6);
        long parentIndex = resultSet.getLong(7);
        long incarnation = resultSet.getLong(8);
        String redundancyString = resultSet.getString(9);
        // A null column yields null, while other text must exactly match a constant name such as
        // "MIRROR", or valueOf throws IllegalArgumentException.
        ASMFileRedundancy redundancy = redundancyString == null ? null : ASMFileRedundancy.valueOf(redundancyString);
        String fileTypeString = resultSet.getString(10);
        OracleFileType type = fileTypeString == null ? null : OracleFileType.valueOf(fileTypeString);
        // Column 2 is the file number and column 3 the group number, but the constructor takes the
        // group first, so the order is swapped here.
        return new ASMFileInfo(new ASMFile(fullPath), groupNumber, fileNumber, isDirectory, isSystemCreated,
                referenceIndex, parentIndex, incarnation, redundancy, type);
    }
}
