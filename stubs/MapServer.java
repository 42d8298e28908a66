// Stands in for the map server sdf.gsi.go.jp: a small HTTP file server for trying and testing the
// downloads. It serves the files of a folder by their URL path, with a Content-Length, and answers
// 404 for a missing file. Requests in proxy form (a whole URL in the request line) are served the
// same way, so that the program reaches it through -Dhttp.proxyHost and -Dhttp.proxyPort.
// Usage: java stubs/MapServer.java <port> <folder>

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class MapServer {

    public static void main(String[] args) throws Exception {
        File root = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + root + " on port " + args[0]);
    }
}
