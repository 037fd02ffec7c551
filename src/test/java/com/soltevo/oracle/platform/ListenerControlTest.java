/*
 * Drives ListenerControl.status over the ORCL executor against listener rows inserted into
 * STANDIN.LISTENERS. LsnrctlStatusResult lists the endpoints and finds one by protocol and host,
 * where the short name "db" matches the full hostname. An unknown listener and a stopped listener
 * both raise LsnrctlException, whose flags tell the two cases apart.
 */
package com.soltevo.oracle.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.soltevo.oracle.StandIn;

import standin.Store;

class ListenerControlTest {

    private final ListenerControl lsnrctl = new ListenerControl(StandIn.executor("ORCL"));

    @BeforeAll
    static void seed() throws SQLException {
        StandIn.reset();
        Store.update("ORCL", "INSERT INTO STANDIN.LISTENERS(NAME, HOST, PORT) VALUES ('LISTENER', 'db.example.com', 1522)");
        // STOPPED exists but is not started, which the second test tells apart from a name that
        // does not exist.
        Store.update("ORCL", "INSERT INTO STANDIN.LISTENERS(NAME, STARTED) VALUES ('STOPPED', FALSE)");
    }

    @Test
    void statusListsTheEndpoints() {
        LsnrctlStatusResult status = lsnrctl.status("LISTENER");
        assertEquals(2, status.getEndpoints().size());
        LsnrctlStatusResult.ListenerEndpoint endpoint = status.getEndpointForProtocolAndHost("TCP", "db");
        assertEquals("db.example.com", endpoint.getHostname());
        assertEquals(Integer.valueOf(1522), endpoint.getPort());
        // A lookup that matches no endpoint returns null rather than throwing.
        assertNull(status.getEndpointForProtocolAndHost("IPC", "db"));
    }

    @Test
    void unknownAndStoppedListenersAreTold() {
        LsnrctlException unknown = assertThrows(LsnrctlException.class, () -> lsnrctl.status("NOSUCH"));
        assertTrue(unknown.isListenerNotFound());
        LsnrctlException stopped = assertThrows(LsnrctlException.class, () -> lsnrctl.status("STOPPED"));
        assertTrue(stopped.isListenerNotStarted());
        // A stopped listener is reported as not started only, not also as not found.
        assertFalse(stopped.isListenerNotFound());
    }
}
