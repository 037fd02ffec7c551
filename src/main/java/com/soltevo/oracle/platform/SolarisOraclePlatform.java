package com.soltevo.oracle.platform;

import com.soltevo.common.platform.OperatingSystem;

import java.io.File;

/**
 * Class implementing Solaris-specific Oracle operations.
 * 
 */
class SolarisOraclePlatform extends UnixOraclePlatform {
    
    /**
     * Constructor.
     * 
     * @param operatingSystem the operating system.
     */
    SolarisOraclePlatform(OperatingSystem operatingSystem) {
        super(operatingSystem);
    }

    @Override
    public File getOratabFileLocation() {
        // Solaris keeps oratab under /var/opt/oracle rather than /etc.
        return new File("/var/opt/oracle/oratab");
    }
}
