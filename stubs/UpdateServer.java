// Stand-in for CrewTab's update server (androidserver.php), which can't be had here.
// A small HTTP server on the JDK alone that serves the update packages 1.zip, 2.zip, ... of one folder.
// Start it with: java stubs/UpdateServer.java PORT FOLDER
// The app keeps its hostURL; point it here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    public final HttpServer server;
    /** Each version report (rid=3) received, as printed. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final File folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        String answer = null;
        if (uri.getPath().endsWith("/androidserver.php") && "2".equals(query.get("rid"))) {
            // The device holds version vtc: offer the next package, if the folder has it
            int next = Integer.parseInt(query.get("vtc")) + 1;
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer = new File(folder, next + ".zip").isFile() ? next + ",http://" + host + "/" + next + ".zip" : "false";
        } else if (uri.getPath().endsWith("/androidserver.php") && "3".equals(query.get("rid"))) {
            String report = "User " + query.get("uid") + " now holds version " + query.get("cv");
            System.out.println(report);
            reports.add(report);
            answer = "true";
        }
        File file = new File(folder, new File(uri.getPath()).getName());
        byte[] body = answer != null ? answer.getBytes(StandardCharsets.UTF_8)
                : uri.getPath().endsWith(".zip") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer updateServer = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on 127.0.0.1:" + updateServer.port() + " serving " + new File(args[1]).getAbsolutePath());
    }
}
