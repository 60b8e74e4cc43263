// Stand-in for the ad report server (an ad service, not rebuilt here).
// Run: java stubs/ReportServer.java [port]   (default port 8099, ICliUtils.report_address's default)
// Listens on 127.0.0.1, prints the query of each report on one line and answers 200.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("report " + (query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8.name())));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("report stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
