/*
 * Runs ASMLib's disk commands on the first block device found in /dev: scanning, creating a
 * labelled disk, looking up a label's device, renaming and deleting. It also checks that a failed
 * command raises ASMLibException.
 */
package com.soltevo.oracle.platform.asmlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.oracle.StandIn;

class ASMLibTest {

    /** The first block device of this machine. */
    private static final File DEVICE = Arrays.stream(new File("/dev").listFiles())
            .filter(f -> f.getName().matches("loop\\d+|[sv]d[a-z]")).sorted().findFirst().orElseThrow();

    private final ASMLib asmLib = new ASMLib(OperatingSystem.createInstance(), ShellExecutorFactory.createShellExecutor());

    @BeforeAll
    static void seed() throws SQLException {
        StandIn.reset();
    }

    @Test
    void disksAreCreatedQueriedToTheirDeviceRenamedAndDeleted() {
        // Each step depends on the label the step before it set. renameDisk takes the device, not
        // the old label.
        asmLib.scanDisks();
        asmLib.createDisk("DATA1", DEVICE);
        assertEquals(DEVICE, asmLib.queryDisk("DATA1"));
        asmLib.renameDisk(DEVICE, "DATA2");
        assertEquals(DEVICE, asmLib.queryDisk("DATA2"));
        asmLib.deleteDisk("DATA2");
        // After deletion, looking up the label throws instead of returning null.
        assertThrows(ASMLibException.class, () -> asmLib.queryDisk("DATA2"));
    }

    @Test
    void aFailedCommandIsAnError() {
        assertThrows(ASMLibException.class, () -> asmLib.deleteDisk("NOSUCH"));
        // Creating a disk on a device path that does not exist fails as well.
        assertThrows(ASMLibException.class, () -> asmLib.createDisk("DATA3", new File("/dev/nosuch")));
    }
}
