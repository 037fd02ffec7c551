package com.soltevo.oracle.platform.asmlib;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for executing ASMLib commands, such as querydisk, renamedisk, etc...
 */
@Component
public class ASMLib {
    /**
     * The logger for this class
     */
    private static final NALogger logger = NALogger.getLogger();

    /**
     * This is a prefix that is present for all disk names.
     */
    private final static String ASMLIB_DISKNAME_PREFIX = "ORCL:";

    /**
     * This is the prefix shared by all ASMLib commands.
     */
    private final static String ASMLIB_EXECUTABLE = "/etc/init.d/oracleasm";
    
    /**
     * This is the new, stand-alone, executable present / used in 2.1.0 and above
     */
    private final static File ASMLIB_NEW_EXECUTABLE_IN_2_1_0 = new File ("/usr/sbin/oracleasm");
    
    /**
     * This is the pattern used to match output when querying an ASMLib disk.
     */
    private static final Pattern ASMLIB_QUERY_RESULT_PATTERN = Pattern.compile(".*?\\[(\\d+), (\\d+)\\]");

    /**
     * The shell executor used to run the ASMLib commands.
     */
    private ShellExecutor shellExecutor;

    /**
     * The operating system, used to learn device information
     */
    private OperatingSystem operatingSystem;

    /**
     * No-arg constructor for Spring, do NOT use otherwise.
     */
    ASMLib() {
        // Do nothing
    }

    /**
     * Constructor for ASMLib, takes the shell executor used to invoke commands on the local host.
     *
     * @param operatingSystem the operating system in use
     * @param shellExecutor   is required and must not be null.
     */
    public ASMLib(OperatingSystem operatingSystem, ShellExecutor shellExecutor) {
        // Neither argument is checked for null. A null shellExecutor fails only when the first
        // command runs.
        this.operatingSystem = operatingSystem;
        this.shellExecutor = shellExecutor;
    }

    /**
     * Set the {@link ShellExecutor} instance that is used to execute ASMLib commands
     *
     * @param shellExecutor is required and must not be null.
     */
    @Autowired
    void setShellExecutor(ShellExecutor shellExecutor) {
        this.shellExecutor = shellExecutor;
    }

    /**
     * Set the operating system used (so we can interrogate device information).
     *
     * @param operatingSystem is required and must not be null.
     */
    @Autowired
    void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * Returns true if this is an asmlib identifier.  ASMLib identifiers are
     * recognized as anything that starts with ORCL:
     *
     * @param identifier is required and must not be null
     * @return true if identifier starts with ORCL:
     */
    public boolean isASMLibIdentifier(String identifier) {
        // The match is case-sensitive, so "orcl:DATA1" is not an ASMLib identifier. A null
        // identifier throws NullPointerException.
        return identifier.startsWith(ASMLIB_DISKNAME_PREFIX);
    }

    /**
     * This method takes an ASMLib disk identifier of the form "ORCL:diskName"
     * and returns a suitable diskName that can be used to pass
     * to ASMLib.
     *
     * @param asmLibDiskIdentifier is the asm lib disk identifier, must not be null.
     * @return a string such as diskName, extracted from ORCL:diskName
     */
    public String extractASMLibDiskName(String asmLibDiskIdentifier) {
        // The first five characters are dropped without checking the prefix, so call this only
        // when isASMLibIdentifier is true. For example, "ORCL:DATA1" gives "DATA1".
        return asmLibDiskIdentifier.substring(ASMLIB_DISKNAME_PREFIX.length());
    }

    /**
     * Take an ASMLib disk name and figure out what device on the local
     * host represents that disk, using the major/minor numbers reported by ASMLib.
     *
     * @param asmLibDiskName is required the name of the disk without any of the "ORCL:" prefix.
     * @return the disk ASMLib represents
     * @throws ASMLibException if there is no ASMLib disk that corresponds to the disk name
     */
    public File queryDisk(String asmLibDiskName) {
        List<String> command = new ArrayList<String>();
        command.add("querydisk");
        
        // The version is inferred from whether /usr/sbin/oracleasm exists. The command itself
        // still runs through /etc/init.d/oracleasm either way.
        if (isASMLibAtOrAbove210()) {
        	command.add("-d"); // Ask ASMLib to print major / minor number
        }
        
        command.add(asmLibDiskName);
        // executeASMLibCommand has already thrown ASMLibException on stderr output or a line
        // ending in [FAILED].
        ASMLibResult result = executeASMLibCommand(command.toArray(new String[0]));

        // Exactly one stdout line is required. Zero lines or several lines are both reported as an
        // unknown disk.
        if (result.getRawShellResult().getStdOut().size() != 1) {
            throw new ASMLibException(MessageBundle.localizeMessage(MsgKey.ASMLIB_UNKNOWN_A_S_M_LIB_DISK, asmLibDiskName, result));
        }

        String output = result.getRawShellResult().getStdOut().get(0);
        // matches() needs the whole line, so it must end right at the closing bracket. For
        // example, a line ending "[8, 17]" yields major 8, minor 17, while trailing spaces fail
        // the match.
        Matcher matcher = ASMLIB_QUERY_RESULT_PATTERN.matcher(output);
        if (!matcher.matches()) {
            throw new ASMLibException(MessageBundle.localizeMessage(MsgKey.ASMLIB_UNKNOWN_A_S_M_LIB_DISK, asmLibDiskName, result));
        }
        // The pattern guarantees digits only. A value beyond int range throws
        // NumberFormatException rather than ASMLibException.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));

        return operatingSystem.createDeviceAnalyzer().deviceFromMajorMinor(major, minor);
    }

    /**
     * Renames an asmlib disk.
     *
     * @param device        is the device you want to rename, required, is not checked for null.
     * @param asmLibDiskName is the name of the disk you wish to rename to, required, is not checked
     *                      for null.
     */
    public void renameDisk(File device, String asmLibDiskName) {
        logger.info(MsgKey.ASMLIB_RENAMING_DISK, asmLibDiskName, device.getAbsolutePath());
        // The argument order is device first, then name. createDisk takes them the other way
        // round.
        executeASMLibCommand("force-renamedisk", device.getAbsolutePath(), asmLibDiskName);
    }

    /**
     * Deletes an asmlibdisk.
     *
     * @param asmLibDiskName is the name of the disk to delete, required, is not checked
     *                      for null.
     */
    public void deleteDisk(String asmLibDiskName) {
        logger.info(MsgKey.ASMLIB_DELETING_DISK, asmLibDiskName);
        executeASMLibCommand("deletedisk", asmLibDiskName);
    }

    /**
     * Creates an asmlib disk with the desired name for the device.
     *
     * @param asmLibDiskName is the name we want to call that disk.
     * @param device        is the device we wish to create the disk for
     */
    public void createDisk(String asmLibDiskName, File device) {
        logger.info(MsgKey.ASMLIB_CREATING_DISK, device.getAbsolutePath(), asmLibDiskName);
        executeASMLibCommand("createdisk", asmLibDiskName, device.getAbsolutePath());
    }

    /**
     * Scans for asmlib disks.
     */
    public void scanDisks() {
        logger.info(MsgKey.ASMLIB_SCANNING_DISKS);
        executeASMLibCommand("scandisks");
    }

    /**
     * Executes an ASMLIB command, then parses and checks the result.
     *
     * @param arguments contains any arguments you'd like to be passed to
     *                  the ASMLIB executable.
     * @return ASMLibResult containing the results of executing ASMLib.
     */
    private ASMLibResult executeASMLibCommand(String... arguments) {
        // The init script path is always used. The newer executable's file only serves as the
        // version test.
        ShellCommand command = new ShellCommand(ASMLIB_EXECUTABLE);
        command.append(arguments);
        // Constructing ASMLibResult performs the error check, so a failed command throws here and
        // no result is returned.
        return new ASMLibResult(shellExecutor.execute(command));
    }
    
    private boolean isASMLibAtOrAbove210() {
    	// Checked on every call with no caching, so installing or removing that file changes
    	// behaviour immediately.
    	return ASMLIB_NEW_EXECUTABLE_IN_2_1_0.exists();    	
    }
}
