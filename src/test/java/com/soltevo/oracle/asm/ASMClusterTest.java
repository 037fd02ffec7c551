/*
 * Checks that ASMCluster reports a disk group as mounted on both instances of a two-node cluster,
 * which each test's setup builds in the store by changing the seeded +ASM data. Each test loads
 * the standalone Spring context afresh through mountedOn, and the context is closed after the
 * test. The second test lowers the +ASM version to 11.1.0.7.0 so that the pre-11gR2 lookup runs.
 */
package com.soltevo.oracle.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.StandIn;

import standin.Store;

/**
 * Cluster membership of a disk group on a two-node ASM cluster: +ASM here, +ASM2 on node2 (reached
 * through the stand-in ssh, which runs on this machine).
 */
class ASMClusterTest {

    private ClassPathXmlApplicationContext context;

    /**
     * Starts from the seed, then describes node2: cluster_database is switched on, +ASM2 is added
     * with INST_ID 2 on node2, and DATA is mounted under that INST_ID.
     */
    @BeforeEach
    void cluster() throws SQLException {
        StandIn.reset();
        Store.update("+ASM", "UPDATE V$PARAMETER SET VALUE = 'TRUE' WHERE NAME = 'cluster_database'");
        Store.update("+ASM", "INSERT INTO STANDIN.INSTANCES(SID, INST_ID, DB_NAME, DB_UNIQUE_NAME, HOST_NAME, STATUS)"
                + " VALUES ('+ASM2', 2, '+ASM', '+ASM', 'node2', 'STARTED')");
        Store.update("+ASM", "INSERT INTO GV$ASM_DISKGROUP(INST_ID, NAME, GROUP_NUMBER, TYPE, STATE)"
                + " VALUES (2, 'DATA', 1, 'EXTERN', 'MOUNTED')");
    }

    /**
     * context is set only by mountedOn, so every test must call it; otherwise close throws
     * NullPointerException.
     */
    @AfterEach
    void stop() {
        context.close();
    }

    /** SID to host of the instances on which the disk group is mounted. */
    private Map<String, String> mountedOn(String diskGroup) {
        context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml");
        Set<ASMInstance> instances = context.getBean(ASMCluster.class).getASMInstancesOnWhichDiskGroupIsMounted(diskGroup);
        Map<String, String> hosts = new TreeMap<>();
        for (ASMInstance instance : instances) {
            hosts.put(instance.getSID(), instance.getHostname());
            // Each instance's connection is released as soon as its SID and host are read, before
            // the context closes.
            instance.destroyConnection();
        }
        return hosts;
    }

    @Test
    void from11gR2TheClusterViewsNameTheInstances() {
        Map<String, String> hosts = mountedOn("DATA");
        assertEquals(2, hosts.size(), hosts.toString());
        assertEquals("node2", hosts.get("+ASM2"));
        assertTrue(hosts.containsKey("+ASM"));
    }

    @Test
    void before11gR2SrvctlFindsTheNodesOfTheDatabasesWithFilesInTheGroup() throws SQLException {
        Store.update("+ASM", "UPDATE STANDIN.INSTANCES SET VERSION = '11.1.0.7.0' WHERE SID = '+ASM'");
        // An ORCL instance on node2 gives the older lookup a database instance on that node to
        // find.
        Store.update("+ASM", "INSERT INTO STANDIN.INSTANCES(SID, INST_ID, DB_NAME, DB_UNIQUE_NAME, HOST_NAME, STATUS)"
                + " VALUES ('ORCL2', 2, 'ORCL', 'ORCL', 'node2', 'OPEN')");
        Map<String, String> hosts = mountedOn("DATA");
        assertEquals(2, hosts.size(), hosts.toString());
        assertEquals("node2", hosts.get("+ASM2"));
    }
}
