/*
 * STAND-IN (not part of the app): the update and download server. A small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that serves the files of a folder: a request for /a/b answers with the file a/b of the
 * folder, and a request with a query, /a.aspx?k=v, with the file a.aspx/k=v. GET and POST alike; 404 for what the
 * folder does not hold. start() also points the app's server setting (jalvelor.server) at it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer implements AutoCloseable {

    private final HttpServer server;

    private UpdateServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1) + (query == null ? "" : "/" + query)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("jalvelor.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the given folder and points the app at it. */
    public static UpdateServer start(Path folder) throws IOException {
        return new UpdateServer(folder.toAbsolutePath().normalize());
    }

    /** Writes a file the server will serve, e.g. put("upinfo_test.aspx/proj_name=WaveT5_TX", json). */
    public static void put(Path folder, String name, byte[] content) throws IOException {
        Path file = folder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
