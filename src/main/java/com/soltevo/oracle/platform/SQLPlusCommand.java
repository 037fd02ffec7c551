package com.soltevo.oracle.platform;

import com.soltevo.common.execution.Command;
import com.soltevo.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class implementing a command that can be executed inside {@link SQLPlusExecutor}.
 *
 */
public class SQLPlusCommand implements Command {
    /**
     * By default a command runs silently and connects as SYSDBA first.
     */
    private boolean silent = true;
    private boolean connect = true;
    /**
     * Statements are sent to sqlplus one per line, in the order they were added.
     */
    protected List<String> sqlStatements;

    /**
     * Default constructor.
     */
    public SQLPlusCommand() {
        sqlStatements = new ArrayList<String>();
    }

    /**
     * Convenience constructor.
     * @param statement the SQL statement to execute.
     */
    public SQLPlusCommand(String statement) {
        this();
        sqlStatements.add(statement);
    }

    /**
     * Add an additional SQL statement to execute.
     * @param statement the SQL statement to execute.
     */
    public void addStatement(String statement) {
        sqlStatements.add(statement);
    }

    /**
     * Get the SQL statements that have been added to this command.
     * @return the SQL statements that have been added to this command.
     */
    public List<String> getSqlStatements() {
        // This returns the live list, so changes made through it alter the command and its
        // equality.
        return sqlStatements;
    }

    @Override
    public String toString() {
        return sqlStatements.toString();
    }

    /**
     * Get whether this command should be run in silent mode.
     * @return whether this command should be run in silent mode.
     */
    public boolean getSilent() {
        return silent;
    }

    /**
     * Get whether this command should perform the connect to SYSDBA.
     * @return whether this command should perform the connect to SYSDBA.
     */
    public boolean getConnect() {
        return connect;
    }

    /**
     * Set silent mode for this command.
     * @param silent if set to <code>true</code> enables silent mode.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Set connect mode for this command.
     * @param connect if set to <code>true</code> enables connect mode.
     */
    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    @Override
    public String getLogFacingCommand() {
        return CollectionUtils.collectionToString(sqlStatements);
    }

    @Override
    public String getUserFacingCommand() {
        return this.toString();
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal commands hash alike.
        int hash = 7;
        hash = hash + 31 * sqlStatements.hashCode();
        hash = hash + 31 * Boolean.valueOf(connect).hashCode();
        hash = hash + 31 * Boolean.valueOf(silent).hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof SQLPlusCommand) {
            SQLPlusCommand other = (SQLPlusCommand) obj;
            result = this.connect == other.connect
                    && this.silent == other.silent
                    && this.sqlStatements.equals(other.sqlStatements);
        }

        return result;
    }
}
