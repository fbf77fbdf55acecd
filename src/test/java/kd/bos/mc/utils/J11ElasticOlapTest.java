/*
 * Checks ESHelper and OlapService against local stub servers started once for the class. ESHelper
 * is built from an unsaved log-store object pointing either at the live Elasticsearch stub or at a
 * port with no listener. The OLAP stub's ready flag is toggled so the online check can be seen to
 * follow it, and wrong credentials must raise an error.
 */
package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.service.OlapService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stubserver.ElasticServer;
import kd.bos.stubserver.OlapServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J11ElasticOlapTest {

    static final ElasticServer ES = new ElasticServer("7.1.1", "elastic", "es-pw");
    static final OlapServer OLAP = new OlapServer("olap", "olap-pw");

    @BeforeAll
    static void start() throws IOException {
        ES.start();
        OLAP.start();
    }

    @AfterAll
    static void stop() {
        ES.stop();
        OLAP.stop();
    }

    /**
     * Built in memory and never saved; the password is encoded as stored records are, so the
     * helper must decode it to match the stub's credentials.
     */
    private static DynamicObject es(int port) {
        DynamicObject es = BusinessDataServiceHelper.newDynamicObject("mc_eslog_entity");
        es.set("host", "127.0.0.1");
        es.set("port", port);
        es.set("username", "elastic");
        es.set("password", Encrypters.encode("es-pw"));
        es.set("schema", "http");
        es.set("iscluster", false);
        return es;
    }

    @Test
    void elasticsearchVersionIsReadFromALiveNode() throws Exception {
        ESHelper helper = new ESHelper(es(ES.port()));
        // test() must run first; getVersion then reports what the stub advertises, 7.1.1.
        helper.test();
        assertEquals("7.1.1", helper.getVersion());
    }

    @Test
    void closedElasticsearchPortFails() throws Exception {
        int closed;
        // Binding port 0 and closing at once yields a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ESHelper helper = new ESHelper(es(closed));
        assertThrows(IOException.class, helper::test);
        // After a failed test() the version is an empty string, not null.
        assertEquals("", helper.getVersion());
    }

    @Test
    void olapIsOnlineOnlyWhenReady() throws Exception {
        String port = String.valueOf(OLAP.port());
        OLAP.setReady(true);
        // Credentials stay the same and only the ready flag changes, so the result follows
        // readiness; a wrong password throws IOException instead of returning false.
        assertTrue(OlapService.checkIsOnline("127.0.0.1", port, "olap", "olap-pw"));
        OLAP.setReady(false);
        assertFalse(OlapService.checkIsOnline("127.0.0.1", port, "olap", "olap-pw"));
        assertThrows(IOException.class, () -> OlapService.checkIsOnline("127.0.0.1", port, "olap", "wrong"));
    }
}
