// Stand-in for the web upload server (http://www.vendor.example/ashweb/upload.php, not reachable
// here): a small HTTP server on 127.0.0.1, reached through the JVM's http.proxyHost and
// http.proxyPort. It stores the picture posted as multipart/form-data (the part named "file"),
// answers the address under which it serves it, and serves it there.
package com.elnevex.snap.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final String UPLOAD = "/ashweb/upload.php";
    private static final String PICTURES = "/ashweb/pics/";

    private final HttpServer server;
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ashweb/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals(UPLOAD)) {
                upload(exchange);
            } else if (exchange.getRequestMethod().equals("GET") && pictures.containsKey(path)) {
                answer(exchange, 200, types.get(path), pictures.get(path));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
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

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (boundary.find()) {
            byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0 && start + delimiter.length + 2 <= body.length
                    && body[start + delimiter.length] == '\r') {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1),
                        headersEnd + 4);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                Matcher disposition = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(headers);
                if (disposition.find()) {
                    Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
                    String name = PICTURES + (pictures.size() + 1) + "/" + disposition.group(1);
                    byte[] picture = new byte[next - headersEnd - 4];
                    System.arraycopy(body, headersEnd + 4, picture, 0, picture.length);
                    pictures.put(name, picture);
                    types.put(name, type.find() ? type.group(1) : "application/octet-stream");
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + name;
                    answer(exchange, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                start = next + 2;
            }
        }
        answer(exchange, 400, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
