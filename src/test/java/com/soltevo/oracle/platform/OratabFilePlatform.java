package com.soltevo.oracle.platform;

import java.io.File;

import com.soltevo.common.platform.OperatingSystem;

/** The Unix platform reading its registrations from another oratab file: a host the test lays out. */
public class OratabFilePlatform extends UnixOraclePlatform {

    private final File oratab;

    public OratabFilePlatform(File oratab) {
        super(OperatingSystem.createInstance());
        this.oratab = oratab;
    }

    @Override
    public File getOratabFileLocation() {
        return oratab;
    }
}
