package com.dalnonex.android.touchtest.taskhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnonex.android.touchtest.example.ExampleApp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TTControllerClientTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler reads these on its own thread, not the test's.
     */
    private volatile int status;
    private volatile byte[] body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; client() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (body != null) {
                // No charset on purpose: the client must decode the body without one.
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // A length of -1 sends no body at all; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TTControllerClient client() {
        return new TTControllerClient("http://127.0.0.1:" + server.getAddress().getPort() + "/controller", "T");
    }

    @Test
    public void gzipTasksWithoutCharsetAreRead() throws Exception {
        String tasks = "[{\"name\":\"terminate\",\"id\":7,\"sessionID\":\"S1\"}]";
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(gzipped)) {
            zip.write(tasks.getBytes(StandardCharsets.UTF_8));
        }
        status = 200;
        body = gzipped.toByteArray();
        assertEquals("terminate", client().getTasks("S1").iterator().next().getName());
    }

    @Test
    public void goneSessionGivesNoTasks() throws Exception {
        ControllerStandIn controller = ExampleApp.startController();
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "gone-1", "Automation"));
        ExampleApp.await(controller, "postTaskResponses", 20000);
        status = 410;
        // A 410 for the session must give an empty task list, not an exception.
        assertTrue(client().getTasks("gone-1").isEmpty());
        ExampleApp.terminate(controller);
    }
}
