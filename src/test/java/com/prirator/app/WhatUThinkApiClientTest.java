/*
 * Checks that getPublicInfo treats a reply that has the user but no questions as a failure,
 * reported through exactly one callback that carries an exception.
 */
package com.prirator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WhatUThinkApiClientTest extends AppTestBase {

    @Test
    public void publicInfoWithoutQuestionsIsOneError() throws Exception {
        stopServer();   // a server whose answer has the user but no questions
        // stopServer frees the port the app calls, so this bare server can bind to it and answer
        // every path with one fixed body.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port()), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"code\":200,\"userId\":2,\"name\":\"B\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        try {
            List<Exception> calls = new ArrayList<>();
            WhatUThinkApiClient.getInstance().getPublicInfo((info, e) -> calls.add(e), DEVICE, 2, 0, 10, true);
            waitFor("the answer", () -> !calls.isEmpty());
            // settle keeps the main looper running a while longer, so a second callback would be
            // caught by the size check.
            settle();
            assertEquals(1, calls.size());
            assertNotNull(calls.get(0));
        } finally {
            // Stopping frees the port; stopped is still true, so the next test's resetProcess
            // starts a new stub server on it.
            bare.stop(0);
        }
    }
}
