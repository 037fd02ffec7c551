package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing the result from executing a SQL*Plus command that finds the "full" Oracle version.
 *
 */
public class SQLPlusVersionResult {
    /**
     * The line must start with the release text, and the number must be followed by a space.
     * "SQL*Plus: Release 19.0.0.0.0 - Production" gives "19.0.0.0.0".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("SQL\\*Plus: Release ([\\d\\.]+) .*");
    private String fullVersion;
    
    /**
     * Constructor.
     * @param shellResult the underlying shell result from executing the SQL*Plus version command.
     */
    public SQLPlusVersionResult(ShellResult shellResult) {
        // The first matching line wins. fullVersion stays null when no line matches.
        for (String line : shellResult.getAllOut()) {
            Matcher matcher = VERSION_PATTERN.matcher(line);
            if (matcher.matches()) {
                fullVersion = matcher.group(1);
                break;
            }
        }
    }
    
    /**
     * Get the full version of Oracle.
     * @return the full version of Oracle.
     */
    public String getFullVersion() {
        return fullVersion;
    }
}
