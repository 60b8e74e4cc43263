package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertNotNull;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HttpServer on 127.0.0.1 that serves files and collects the reports; it is the report address. */
class LocalServer {
    final HttpServer server;
    final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    final AtomicInteger fetches = new AtomicInteger();
    /** A report whose query holds this is dropped without an answer. */
    volatile String refuse = null;

    LocalServer() throws IOException {
        // Port 0 takes any free port, and url() reads the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow handler from holding up reports or other fetches.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/report", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (refuse != null && query.contains(refuse)) {
                // Closing without sending headers makes the client's request fail.
                exchange.close();
                return;
            }
            reports.add(parse(query));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // report_address is static, so every report made after this goes to the latest
        // LocalServer.
        ICliUtils.report_address = url("/report");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // This counts fetches so a test can prove a file was not downloaded.
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    Map<String, String> nextReport() throws InterruptedException {
        Map<String, String> report = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report arrived", report);
        return report;
    }

    void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            // The limit of 2 keeps any '=' inside a value as part of it.
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }
}
