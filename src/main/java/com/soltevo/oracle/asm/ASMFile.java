package com.soltevo.oracle.asm;

import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a file in ASM. Format of the absolute path is as follows:
 * 
 * <pre>
 * "+DGNAME/dbName/fileType/fileTag.uniqueId.disk#.virtualDisk#"
 * 
 * where:
 *          DGNAME	   : The ASM disk group name.
 * 			dbName     : Usually refers to the database name, but can also refer to the ASM instance.
 * 			fileType   : The type of file. Determines what type of database objects the file can contain.
 * 			fileTag    : Information to help user identify the file.
 * 			uniqueId   : Unique identifier.
 * 			disk#	   : Disk number.
 * 			virtualDisk: Virtual disk (0 for a non-clustered environment).
 * </pre>
 * 
 * Some examples:
 * <ul>
 * <li> +DATA/CDB12/CONTROLFILE/Current.256.749591613
 * <li> +DATA/RACDB/DATAFILE/SYSAUX.257.749592365
 * <li> +DATA/RACDB/DATAFILE/SYSAUX.257.749591007.1	
 * </ul>
 * 
 * Some files don't have the full format from above (i.e. <code>fileTag.uniqueId.disk#.virtualDisk#</code>), such as:
 * <ul>
 * <li> +Data/CDB12 (just the disk group name)
 * <li> +FRA/CDB12/spfileCDB12.ora (missing two last parts of the name)
 * </ul>
 */
public class ASMFile {

	private static final String SEPARATOR = "/";
	
	private String absolutePath;

	public ASMFile(ASMFile parent, String child) {
		// Joins with a single slash, so a parent ending in a slash yields a double slash.
		this(parent.getAbsolutePath() + SEPARATOR + child);
	}
	
	public ASMFile(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	
	public static boolean isASMFile(String path) {
		return path.startsWith("+");
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public ASMFile getDiskGroup() {
		return new ASMFile("+" + getDiskGroupName());
	}

	public String getDiskGroupName() {
		// Takes the text between the first '+' and the first '/'. "+DATA/CDB12/x" and "+DATA" both
		// give "DATA". Without a '+', it starts at index 0.
		int firstSlash = absolutePath.indexOf(SEPARATOR);
		int firstPlus = absolutePath.indexOf('+');
		
		if (firstSlash == -1) {
			return absolutePath.substring(firstPlus + 1); // Just the DG name
		} else {
			return absolutePath.substring(firstPlus + 1, firstSlash);
		}
	}

	public String getPathWithinDiskGroup() {
		int firstSlash = absolutePath.indexOf(SEPARATOR);
		
		// With no slash, indexOf is -1 and the whole path is returned, so "+DATA" gives "+DATA".
		return absolutePath.substring(firstSlash + 1);
	}

	private String getAbsolutePathWithoutTrailingSlash() {
		if (absolutePath.endsWith(SEPARATOR)) {
			return absolutePath.substring(0, absolutePath.length() - 1);
		} else {
			return absolutePath;
		}
	}


	/**
	 * Extracts the database name from the path.
	 */
	String extractDatabaseNameFromPath() {
		// Index 1 is the segment after the disk group: "+DATA/RACDB/DATAFILE/SYSAUX.257.749592365"
		// gives "RACDB".
		if (!isFullyQualified()) {
			throw new UnsupportedOperationException(); 
		}
		
		// Just parse the database name from the ASM path.
		return absolutePath.split(SEPARATOR)[1];
	}	
	
	@Override
	public String toString() {
		return absolutePath;
	}
	
	/**
	 * Any path with a slash that does not end in two numbers is an alias, for example
	 * "+FRA/CDB12/spfileCDB12.ora".
	 */
	public boolean isAlias() {
		return !isFullyQualified() && !isDiskGroup();
	}

	public boolean isInReferenceForm() {
		return isAlias() || isFullyQualified();
	}

	public boolean isDiskGroup() {
		return !absolutePath.contains(SEPARATOR);
	}
	
	/**
	 * A fully qualified name ends in two dot separated integers.<br> 
	 * 
	 * Fully qualified examples:
	 * <ul>
	 * <li>+DEFGROUP01/mydb01/control01.ctl.1.2240 </li>
	 * <li>+DEFGROUP01/mydb02/control02.ctl.3.3128 </li>
	 * </ul>
	 * 
	 * An alias is a multi-part, dot separated name that isn't fully qualified.<br>
	 * 
	 * Alias file examples:
	 * <ul>
	 * <li>+DEFGROUP01/mydb03/mycontrolfile/control05.ctl</li>
	 * <li>+DEFGROUP01/mydb04/mycontrolfile/control06.ctl</li>
	 * </ul>
	 */
	private static final Pattern DOTTED_PAIR_AT_END = Pattern.compile(".*?\\.\\d+\\.\\d+$");
	/**
	 * Only the last two numbers count: "SYSAUX.257.749591007.1" matches through "749591007.1".
	 */
	public boolean isFullyQualified() {
		return DOTTED_PAIR_AT_END.matcher(absolutePath).matches();
	}

	@Override
	public int hashCode() {
		// Case-insensitive and ignoring one trailing slash, matching equals, so "+data/x/" equals
		// "+DATA/X".
		return new HashCodeBuilder()
			.append(getAbsolutePathWithoutTrailingSlash().toUpperCase())
			.toHashCode();
	}
	
	public String getUniqueKey(long fileNumber) {
		// Disk group "data" with file 256 gives "DATA_256".
		return String.format("%s_%d", getDiskGroupName().toUpperCase(), fileNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ASMFile) {
			if (this == obj) {
				return true;				
			}
			ASMFile other = (ASMFile) obj;
			return new EqualsBuilder()
				.append(getAbsolutePathWithoutTrailingSlash().toUpperCase(), other.getAbsolutePathWithoutTrailingSlash().toUpperCase())
				.isEquals();
		} else {
			return false;
		}
	}
}
