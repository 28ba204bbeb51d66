// Stand-in for the AVL server, which can't be had here. It is not the real server: it accepts
// AVLPosterService's form POST to /DriversManifest.PostCoordinatesToAVL, keeps and prints the
// fields it received and answers 200; any other path or method answers 404.
// Start it with `java stubs/avl/AvlServer.java [port]` and give the page http://127.0.0.1:port
// as its URL. The tests start it too, on a free port.
package avl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AvlServer {

    public static final String PATH = "/DriversManifest.PostCoordinatesToAVL";

    private final HttpServer server;
    private final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

    public AvlServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The fields of each accepted post, in the order they came. */
    public List<Map<String, String>> posts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
            Map<String, String> fields = parseForm(readAll(exchange.getRequestBody()));
            posts.add(fields);
            System.out.println("AVL post " + fields);
            status = 200;
        }
        byte[] answer = (status == 200 ? "OK" : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        AvlServer avl = new AvlServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AVL stand-in listening on " + avl.url());
    }
}
