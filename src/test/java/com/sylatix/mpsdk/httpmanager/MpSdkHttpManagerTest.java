/*
 * Runs MpSdkHttpManager against a JDK HttpServer on loopback, which is started before each test
 * and stopped after it. The server echoes the request's Content-Type and upper-cased body, or
 * answers 503 with no body on /busy, so a test can see exactly what the client sent. The tests
 * also pin down how failures come back: HTTP error codes inside an HttpResponse, and refused
 * connections and malformed addresses as HttpException.
 */
package com.sylatix.mpsdk.httpmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

/** The library's HTTP client against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MpSdkHttpManagerTest {

    private HttpServer server;
    private String base;
    private final MpSdkHttpManager manager = new MpSdkHttpManager(
            Collections.singletonList("services.example.com"), null, new String[]{"TLSv1.2"});
    private final HashMap<String, String> headers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request's content type and body turned to upper case; 503 for /busy.
        server.createContext("/", exchange -> {
            // The body is read before branching, so every request stream is consumed, /busy
            // included.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/busy")) {
                // Length -1 sends no body, and the client then reports null content.
                exchange.sendResponseHeaders(503, -1);
            } else {
                byte[] answer = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(body, StandardCharsets.UTF_8).toUpperCase()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            // Closing ends the exchange in both branches.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The Content-Type header comes back at the start of each 200 answer.
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void postsAndReadsTheAnswer() throws Exception {
        HttpResponse response = manager.execute(HttpMethod.POST, base + "/paymentapp/1/0/requestSession",
                "{\"id\":\"abc\"}", headers);
        assertEquals(200, response.getResponseCode());
        // The server puts the Content-Type first and upper-cases the JSON body.
        assertEquals("application/json {\"ID\":\"ABC\"}", new String(response.getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void serverErrorsComeBackAsCodesAndNetworkErrorsAsHttpException() throws Exception {
        HttpResponse busy = manager.execute(HttpMethod.POST, base + "/busy", "{}", headers);
        assertEquals(503, busy.getResponseCode());
        assertNull(busy.getContent());
        // Clearing server keeps stopServer from stopping it a second time; the port now refuses
        // connections.
        server.stop(0);
        server = null;
        try {
            manager.execute(HttpMethod.POST, base + "/paymentapp/1/0/provision", "{}", headers);
            fail("no server should give an HttpException");
        } catch (HttpException expected) {
            // connection refused
        }
        try {
            // An address with no scheme fails before any connection is made, and still surfaces as
            // HttpException.
            manager.execute(HttpMethod.GET, "not a url", null, headers);
            fail("a bad address should give an HttpException");
        } catch (HttpException expected) {
            // malformed
        }
    }
}
