// Stand-in for the update server: serves an update.txt on 127.0.0.1 for local runs and tests.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves FILE (default: the update.txt beside this file) at /update.txt on 127.0.0.1:PORT.
 * Run: {@code java stubs/update-server/UpdateServer.java PORT [FILE]}
 */
public class UpdateServer {

    /** Starts the server and keeps it running until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // The source launcher names this file in jdk.launcher.sourcefile; update.txt sits beside it.
        Path file = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("jdk.launcher.sourcefile")).resolveSibling("update.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.txt", exchange -> {
            // Read on each request, so edits to the file show up without a restart.
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + file + " at http://127.0.0.1:" + port + "/update.txt");
    }
}
