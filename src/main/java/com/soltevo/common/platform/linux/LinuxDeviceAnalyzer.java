package com.soltevo.common.platform.linux;

import com.soltevo.common.logging.NALogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Finds Linux block devices through /sys and /proc.
 */
public class LinuxDeviceAnalyzer {

    private static final NALogger logger = NALogger.getLogger();

    /**
     * The /dev block device with this major and minor number, found through the DEVNAME of
     * /sys/dev/block/major:minor/uevent, else through /proc/partitions; null if there is none.
     */
    public File deviceFromMajorMinor(int major, int minor) {
        String name = nameFromUevent(major, minor);
        if (name == null) {
            name = nameFromPartitions(major, minor);
        }
        logger.internal("Block device %d:%d is %s", major, minor, name);
        return name == null ? null : new File("/dev", name);
    }

    private static String nameFromUevent(int major, int minor) {
        for (String line : readLines(Paths.get("/sys/dev/block", major + ":" + minor, "uevent"))) {
            if (line.startsWith("DEVNAME=")) {
                return line.substring("DEVNAME=".length()).trim();
            }
        }
        return null;
    }

    /**
     * Reads lines of the form "major minor #blocks name"; sysfs writes '!' for '/' in names.
     */
    private static String nameFromPartitions(int major, int minor) {
        for (String line : readLines(Paths.get("/proc/partitions"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && fields[0].equals(Integer.toString(major))
                    && fields[1].equals(Integer.toString(minor))) {
                return fields[3].replace('!', '/');
            }
        }
        return null;
    }

    private static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            logger.internal("Cannot read " + file, e);
            return Collections.emptyList();
        }
    }
}
