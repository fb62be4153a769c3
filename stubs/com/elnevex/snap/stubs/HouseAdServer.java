// Stand-in for the house-ad server (http://linktarget.vendor.example/linktarget/?target=ashad,
// not reachable here): a small HTTP server on 127.0.0.1, reached through the JVM's
// http.proxyHost and http.proxyPort. It serves one plain ad page; other targets are not found.
package com.elnevex.snap.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HouseAdServer {
    private final HttpServer server;

    public HouseAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/linktarget/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query == null || !query.contains("target=ashad")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] page = "<html><body><h1>Snap Pro</h1><p>No more advertising.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
