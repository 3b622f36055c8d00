/*
 * Runs ReporterClient against a local HttpServer that records each request's method and path and
 * answers with a status the test sets. The test expects pair and unpair to POST under the
 * configured prefix, and a refused answer to surface as an IOException that carries the status and
 * the body.
 */
package com.torlelin.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReporterClientTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test changes it while the handler reads it on the server thread.
     */
    private volatile int status = 204;

    @Before
    public void startListener() throws IOException {
        // Port 0 lets the system pick a free port, which the client then reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = status == 204 ? new byte[0] : "pairing refused".getBytes();
            // -1 tells the server that no body follows, which suits a 204. Other statuses send the
            // "pairing refused" body with its exact length.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopListener() {
        server.stop(0);
    }

    @Test
    public void pairAndUnpairPostUnderThePrefix() throws IOException {
        try (ReporterClient client = ReporterClient.builder()
                .target(new HttpHost("127.0.0.1", server.getAddress().getPort()))
                .prefix("/reporter")
                .build()) {
            client.pair();
            client.unpair();
            // From here the next pair call gets a 403.
            status = 403;
            try {
                client.pair();
                fail("a 403 answer was accepted");
            } catch (IOException e) {
                // The message must name both the status and the body the server sent.
                assertTrue(e.getMessage(), e.getMessage().contains("403") && e.getMessage().contains("pairing refused"));
            }
        }
        // Only the first two requests are checked; the refused third one is not.
        assertEquals("POST /reporter/api/management/pairing/pair", requests.get(0));
        assertEquals("POST /reporter/api/management/pairing/unpair", requests.get(1));
    }
}
