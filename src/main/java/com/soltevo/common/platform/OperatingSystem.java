package com.soltevo.common.platform;

import com.soltevo.common.platform.linux.LinuxDeviceAnalyzer;
import com.soltevo.common.platform.windows.OperatingSystemImpl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;

/**
 * The operating system this JVM runs on: its platform and architecture names, the variable of its
 * library search path, file owners and block devices.
 */
public abstract class OperatingSystem {

    protected OperatingSystem() {
    }

    /**
     * The Windows implementation ({@link OperatingSystemImpl}) on Windows, otherwise the Unix one.
     */
    public static OperatingSystem createInstance() {
        return System.getProperty("os.name").startsWith("Windows") ? new OperatingSystemImpl() : new Unix();
    }

    public abstract boolean isWindows();

    /**
     * The name of the variable holding the library search path, such as LD_LIBRARY_PATH.
     */
    public abstract String getLibraryEnvironmentName();

    /**
     * The os.name in lower case without spaces or dashes: linux, sunos, aix, hpux.
     */
    public String getPlatform() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * The os.arch, except "x64" for 64-bit Linux on x86.
     */
    public String getArch() {
        String arch = System.getProperty("os.arch");
        boolean x64 = "amd64".equals(arch) || "x86_64".equals(arch);
        return x64 && "linux".equals(getPlatform()) ? "x64" : arch;
    }

    /**
     * The owner of the file, read now.
     *
     * @throws UncheckedIOException if the file does not exist or its owner cannot be read
     */
    public FileSecurityDescriptor getFileSecurityDescriptor(File file) {
        try {
            return new FileSecurityDescriptor(new FileOwner(Files.getOwner(file.toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the owner of " + file, e);
        }
    }

    /**
     * Finds block devices; there is one for Linux only.
     *
     * @throws UnsupportedOperationException on other platforms
     */
    public LinuxDeviceAnalyzer createDeviceAnalyzer() {
        if (!"linux".equals(getPlatform())) {
            throw new UnsupportedOperationException("No device analyzer for " + getPlatform());
        }
        return new LinuxDeviceAnalyzer();
    }

    /**
     * The security information of a file: its owner.
     */
    public static final class FileSecurityDescriptor {

        private final FileOwner fileOwner;

        private FileSecurityDescriptor(FileOwner fileOwner) {
            this.fileOwner = fileOwner;
        }

        public FileOwner getFileOwner() {
            return fileOwner;
        }
    }

    /**
     * The owner of a file.
     */
    public static final class FileOwner {

        private final UserPrincipal user;

        private FileOwner(UserPrincipal user) {
            this.user = user;
        }

        /**
         * The owning user; its name is the login name on Unix, DOMAIN\name on Windows.
         */
        public UserPrincipal getUser() {
            return user;
        }
    }

    /**
     * Linux, Solaris, AIX, HP-UX and other Unix systems.
     */
    private static final class Unix extends OperatingSystem {

        @Override
        public boolean isWindows() {
            return false;
        }

        @Override
        public String getLibraryEnvironmentName() {
            switch (getPlatform()) {
            case "aix":
                return "LIBPATH";
            case "hpux":
                return "SHLIB_PATH";
            default:
                return "LD_LIBRARY_PATH";
            }
        }
    }
}
