package com.soltevo.oracle.platform;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing an oratab file, which contains registration information for Oracle databases.
 *
 */
class OratabFile {
    private static final NALogger logger = NALogger.getLogger(OratabFile.class);
    private static final String COMMENT_PREFIX = "# ";
    /**
     * The SID ends at the first colon and the home ends at the first colon followed by N or Y.
     * find() ignores anything after the flag, so "orcl:/u01/db:Y:x" gives SID "orcl", home
     * "/u01/db" and start on boot. The flag must be upper case; a lower-case "y" line is not
     * parsed.
     */
    private static final Pattern ORATAB_LINE = Pattern.compile("^(.+?):(.+?):(N|Y)");

    /**
     * Keyed by registration identifier. When two lines share an identifier, the later line
     * replaces the earlier one.
     */
    private Map<String, DatabaseRegistration> entries;
    private File file;

    /**
     * Constructor.
     * @param oratabFile the file to load.
     */
    protected OratabFile(File oratabFile) {
        file = oratabFile;
        entries = new HashMap<String, DatabaseRegistration>();
        
        // A missing file is not an error. It gives an empty set of registrations, and
        // addDatabaseRegistration will create the file.
        if (exists()) {
            try {
                FileReader fileReader = new FileReader(oratabFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
    
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Trimming lets indented comments and whitespace-only lines be skipped. It
                    // also means the registration is parsed from the trimmed text.
                    line = line.trim();
                    if (!line.startsWith("#") && !StringUtils.isBlank(line)) {
                        DatabaseRegistration databaseRegistration = databaseRegistrationFromFileLine(line);
                        if (databaseRegistration != null) {
                            entries.put(databaseRegistration.getIdentifier(), databaseRegistration);
                        } else {
                            // A line that is not a comment and does not match the oratab pattern
                            // is logged and skipped rather than failing the load.
                            logger.warn(MsgKey.PLATFORM_ORATAB_IGNORING_ENTRY, line, file.getAbsolutePath());
                        }
                    }
                    line = bufferedReader.readLine();
                }
    
                bufferedReader.close();
                fileReader.close();
            } catch (IOException e) {
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_IO_ERROR,
                    file.getAbsolutePath(), e.getLocalizedMessage(),
                    e));
            }
        } else {
            logger.debug(MsgKey.PLATFORM_ORATAB_NOT_FOUND, oratabFile.getAbsolutePath());
        }
    }

    /**
     * Get whether the file exists.
     * 
     * @return whether the file exists.
     */
    private boolean exists() {
        return file.exists();
    }
    
    /**
     * Get all the database registrations found in this file.
     * @return all the database registrations found in this file.
     */
    public Collection<DatabaseRegistration> getDatabaseRegistrations() {
        return entries.values();
    }

    /**
     * Lookup a database registration in this file.
     * @param oracleEnvironment the oracle environment to use as the SID and database name.
     * @return the database registration with the oracle environment's SID or database name that is found in this file.
     * @throws OracleException if the database registration cannot be found.
     */
    public DatabaseRegistration lookupDatabaseRegistration(OracleEnvironment oracleEnvironment) {
        return lookupDatabaseRegistration(oracleEnvironment.getSID(),
            oracleEnvironment.getDatabaseName());
    }

    /**
     * Lookup a database registration in this file.
     * 
     * This method will try to match the SID, then the database name, then the SID with trailing digits removed, and
     * then finally perform a wildcard lookup.
     * 
     * @param sid the SID.
     * @param databaseName the database name.
     * @return the database registration with the oracle environment's SID or database name that is found in this file.
     * @throws OracleException if the database registration cannot be found.
     */
    public DatabaseRegistration lookupDatabaseRegistration(String sid, String databaseName) {
        // Matches are tried in a fixed order, and the first hit wins: exact SID, exact database
        // name, SID with trailing digits stripped, then the "*" entry.
        DatabaseRegistration databaseRegistration = lookupExactDatabaseRegistration(sid);
        if (databaseRegistration == null) {
            databaseRegistration = lookupExactDatabaseRegistration(databaseName);
        }
        if (databaseRegistration == null) {
            databaseRegistration = lookupDatabaseRegistrationBySidPrefix(sid);
        }
        if (databaseRegistration == null) {
            // Lookup the wild card entry if it exists
            databaseRegistration = lookupExactDatabaseRegistration("*");
        }
        // Thrown only after all four lookups miss, so a "*" entry means this method never throws.
        if (databaseRegistration == null) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_SID_NOT_FOUND, sid,
                    databaseName, file.getAbsolutePath(),
                    Utils.getLocalHostName()));
        }
        return databaseRegistration;
    }

    /**
     * Strips one trailing digit at a time and tries each shorter key: "orcl12" tries "orcl1", then
     * "orcl". It stops at the first non-digit ending. sid must not be null here.
     */
    private DatabaseRegistration lookupDatabaseRegistrationBySidPrefix(String sid) {
        String sidPrefix = sid;
        while (sidPrefix.matches(".*[0-9]")) {
            sidPrefix = sidPrefix.substring(0, sidPrefix.length() - 1);
            DatabaseRegistration databaseRegistration = lookupExactDatabaseRegistration(sidPrefix);
            if (databaseRegistration != null) {
                return databaseRegistration;
            }
        }
        return null;
    }

    private DatabaseRegistration lookupExactDatabaseRegistration(String key) {
        return entries.get(key);
    }
    
    /**
     * Add a database registration to this file.
     * 
     * @param databaseRegistration the database registration to add.
     * @throws OracleException if any error occurs while adding a database registration.
     */
    public void addDatabaseRegistration(DatabaseRegistration databaseRegistration) {
        logger.info(MsgKey.PLATFORM_ORATAB_ADDING_ENTRY, databaseRegistration.getIdentifier(), file.getAbsolutePath());
        
        // The duplicate check uses the entries loaded at construction, not a fresh read of the
        // file.
        DatabaseRegistration existingEntry = lookupExactDatabaseRegistration(databaseRegistration.getIdentifier());
        if (existingEntry != null) {
            throw new OracleException(
                MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_SID_ALREADY_IN_ORATAB, databaseRegistration
                        .getIdentifier(), file.getAbsolutePath()));
        }
        
        try {
            // Keep the existing lines.
            List<String> output = new ArrayList<String>();
            // If the file does not exist, the new file holds only the marker comment and the new
            // entry.
            if (exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line = bufferedReader.readLine();
                while (line != null) {
                    output.add(line);
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
            }

            // Opening with append false truncates the file. The existing lines must already be
            // held in memory.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));

            for (String line : output) {
                printWriter.println(line);
            }

            // Append the new entry.
            String comment = MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_COMMENT);
            // removeDatabaseRegistration only removes an entry when this marker comment is the
            // line directly above it.
            printWriter.println(COMMENT_PREFIX + comment);
            printWriter.println(databaseRegistration.toFileLine());

            printWriter.close();
            // PrintWriter keeps write errors to itself until asked.
            if (printWriter.checkError()) {
                throw new IOException(file.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_IO_ERROR,
                file.getAbsolutePath(), e.getLocalizedMessage(),
                e));
        }
    }

    /**
     * Remove a database registration from this file.
     * 
     * @param sid the SID to remove.
     * @throws OracleException if any error occurs while removing a database registration.
     */
    public void removeDatabaseRegistration(String sid) {
        // A missing file makes removal a no-op.
        if (exists()) {
            logger.info(MsgKey.PLATFORM_ORATAB_REMOVING_ENTRY, sid, file.getAbsolutePath());
            String comment = MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_COMMENT);
            String versionedComment = 
                    MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_COMMENT_PREFIX_VERSION2_2);
            try {
                List<String> output = new ArrayList<String>();
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Lines are parsed untrimmed here, unlike in the constructor. Every line whose
                    // identifier equals sid is removed, not just the first.
                    DatabaseRegistration entryInFile = databaseRegistrationFromFileLine(line);
                    if (entryInFile != null && entryInFile.getIdentifier().equals(sid)) {
                        // Only kept lines are in output. An entry on the first line has no
                        // preceding line, so it fails the marker check below.
                        String previousLine = output.isEmpty() ? "" : output.get(output.size() - 1);
                        // The entry and its marker line are dropped together. Both the current
                        // marker text and the version 2.2 wording are accepted.
                        if (previousLine.startsWith(COMMENT_PREFIX + comment)
                                || previousLine.startsWith(COMMENT_PREFIX + versionedComment)) {
                            output.remove(output.size() - 1);
                        } else {
                            String error = logger.error(MsgKey.PLATFORM_ORATAB_ENTRY_NOT_GENERATED, line, 
                                    file.getAbsolutePath());
                            // Throwing here happens before the file is reopened for writing, so an
                            // entry without a marker leaves the file unchanged.
                            bufferedReader.close();
                            throw new OracleException(error);
                        }
                    } else {
                        output.add(line);
                    }
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();

                PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));

                for (String remainingLine : output) {
                    printWriter.println(remainingLine);
                }

                printWriter.close();
                if (printWriter.checkError()) {
                    throw new IOException(file.getAbsolutePath());
                }
            } catch (IOException e) {
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_ORATAB_IO_ERROR,
                    file.getAbsolutePath(), e.getLocalizedMessage(),
                    e));
            }
        }
    }

    /**
     * Generate a database registration for a file line string.
     * @param fileLine the file line string.
     * @return a database registration for a file line string.
     */
    public static DatabaseRegistration databaseRegistrationFromFileLine(String fileLine) {
        DatabaseRegistration result = null;
        Matcher matcher = ORATAB_LINE.matcher(fileLine);

        if (matcher.find()) {
            String sid = matcher.group(1);
            String oracleHome = matcher.group(2);
            // The pattern admits only "N" or "Y", so this is true exactly for "Y".
            boolean startOnBoot = matcher.group(3).equalsIgnoreCase("Y");
            result = new DatabaseRegistration(sid, new File(oracleHome), startOnBoot);
        }
        return result;
    }
    
    /**
     * Get the source {@link File} represented by this object.
     * @return the source {@link File} represented by this object.
     */
    File getSourceFile() {
        return file;
    }
}
