package com.soltevo.oracle.platform;

import com.soltevo.common.execution.PasswordMaskingShellCommand;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellRunnable;
import com.soltevo.oracle.asm.ASMFile;

import java.io.File;
import java.util.List;

/**
 * The DbvCommand returns an Oracle DBVERIFY command built using a common-shell ShellCommand.
 * 
 * The DBVERIFY utility is an external command-line utility that performs a physical data structure
 * integrity check. You can use DBVERIFY on offline or online databases.
 */
public class DbvCommand implements ShellRunnable
{
    private ShellCommand shellCommand;

    /**
     * Build DbvCommand with a Unix file.
     */
    public DbvCommand(File dataFile, long fileSizeInBytes, long blockSize)
    {
        // Starts from an empty argument array so that "dbv" is the first argument and the later
        // appends keep their order.
        shellCommand = new ShellCommand();
        shellCommand.append("dbv", "BLOCKSIZE=" + blockSize, "FILE='" + dataFile.getAbsolutePath() + "'");

        // Oracle needs 'END=last-block', which is one less than size/blocksize
        long lastBlock = (fileSizeInBytes / blockSize) - 1;
        // Integer division drops a partial trailing block, so 10,485,760 bytes at 8,192 per block
        // is 1280 blocks and END=1279. A file smaller than one block gives END=-1, and a blockSize
        // of 0 throws ArithmeticException.
        shellCommand.append("END=" + lastBlock);
    }

    /**
     * Build DbvCommand with an ASM file.
     */
    public DbvCommand(ASMFile asmDataFile, long fileSizeInBytes, long blockSize, String targetDBUsername,
            String targetDBPassword)
    {
        // The password is given both as the value to mask and inside the USERID argument. No END
        // is added on this path, so fileSizeInBytes is unused here.
        shellCommand = new PasswordMaskingShellCommand(targetDBPassword,
                "dbv", "BLOCKSIZE=" + blockSize, "FILE='" + asmDataFile.getAbsolutePath() + "'",
                "USERID=" + targetDBUsername + "/" + targetDBPassword);
    }

    /**
     * Get the list of discrete command arguments.
     */
    @Override
    public List<String> getArgumentList()
    {
        return shellCommand.getArgumentList();
    }

    /**
     * Get the complete commandString.
     */
    @Override
    public String getCommandString()
    {
        return shellCommand.getCommandString();
    }

    /**
     * Get the user-facing string representation of this command.
     */
    @Override
    public String getUserFacingCommand()
    {
        return shellCommand.getUserFacingCommand();
    }

    /**
     * Get the log-facing string representation of this command.
     */
    @Override
    public String getLogFacingCommand()
    {
        return shellCommand.getLogFacingCommand();
    }

    /**
     * Get the working directory from which to execute this command.
     */
    @Override
    public File getWorkingDirectory()
    {
        return shellCommand.getWorkingDirectory();
    }

    @Override
    public ShellRunnable transformInto(String... argumentList)
    {
        // Returns whatever the wrapped command produces, not a DbvCommand.
        return shellCommand.transformInto(argumentList);
    }

}
