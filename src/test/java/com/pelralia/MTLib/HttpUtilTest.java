/*
 * Starts a JDK HttpServer on a loopback port before each test, with three fixed answers, and
 * checks HttpUtil against them. fetchString joins the body lines with their line breaks dropped,
 * follows a 302 to its target, and gives null on a 404, as fetchJsonArray also does. The server is
 * stopped after each test, so every case gets a fresh port.
 */
package com.pelralia.MTLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpUtil against a small server on a loopback port. */
public class HttpUtilTest {
    private HttpServer server;
    private String base;

    /**
     * Registers a handler that replies with the given code, an optional Location made absolute
     * with base, and the body. An empty body is sent with length -1, which tells HttpServer that
     * no body follows.
     */
    private void answer(String path, int code, String location, String body) {
        server.createContext(path, exchange -> {
            if (location != null) exchange.getResponseHeaders().add("Location", base + location);
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        answer("/page", 200, null, "first line\n  second line\r\nthird");
        answer("/moved", 302, "/page", "");
        answer("/missing", 404, null, "not here");
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void joinsTheBodyLinesAndFollowsA302() {
        // Both \n and \r\n are removed, but the second line's leading spaces stay, giving "first
        // line  second linethird".
        assertEquals("first line  second linethird", HttpUtil.fetchString(base + "/page"));
        assertEquals("first line  second linethird", HttpUtil.fetchString(base + "/moved"));
    }

    @Test
    public void anAnswerOutside2xxGivesNull() {
        assertNull(HttpUtil.fetchString(base + "/missing"));
        assertNull(HttpUtil.fetchJsonArray(base + "/missing"));
    }
}
