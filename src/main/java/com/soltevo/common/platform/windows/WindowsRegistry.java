package com.soltevo.common.platform.windows;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Windows registry through "reg query". Its output lists the key's values, indented,
 * as "    NAME    REG_SZ    data", and its sub-keys as full paths at the start of a line.
 */
public final class WindowsRegistry {

    private static final Pattern VALUE_PATTERN = Pattern.compile("^ {4}(.+?) {4}(REG_[A-Z_]+)(?: {4}(.*))?$");

    private final ShellExecutor shellExecutor;

    WindowsRegistry(ShellExecutor shellExecutor) {
        this.shellExecutor = shellExecutor;
    }

    /**
     * The full paths of the key's direct sub-keys, such as
     * HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_OraDb11g_home1.
     */
    public List<String> getSubKeys(String path) {
        String key = path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
        List<String> lines = query(path);
        List<String> subKeys = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // A key line followed by values is the queried key itself.
            boolean keyLine = !line.isEmpty() && !Character.isWhitespace(lines.get(i).charAt(0));
            boolean withValues = i + 1 < lines.size() && VALUE_PATTERN.matcher(lines.get(i + 1)).matches();
            if (keyLine && !withValues && !line.equalsIgnoreCase(key)) {
                subKeys.add(line);
            }
        }
        return subKeys;
    }

    /**
     * The key's values: name to data, in the order reg lists them.
     */
    public Map<String, String> getKeyItemValues(String path) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : query(path)) {
            Matcher matcher = VALUE_PATTERN.matcher(line);
            if (matcher.matches()) {
                values.put(matcher.group(1), matcher.group(3) == null ? "" : matcher.group(3));
            }
        }
        return values;
    }

    /**
     * @throws IllegalStateException if reg fails, such as for a missing key
     */
    private List<String> query(String path) {
        ShellResult result = shellExecutor.execute(new ShellCommand("reg", "query", path));
        if (result.isNonZeroExitCode()) {
            throw new IllegalStateException("Cannot read the registry key " + path + ": " + result);
        }
        return result.getStdOut();
    }
}
