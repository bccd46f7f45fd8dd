/*
 * Stand-in for the two backend servers that cannot be had here: one local HTTP server that answers
 * the admin portal under /admin/ and the stocktake portal under /stocktake/ (point the app at them
 * with the system properties admin.base.url and stocktake.base.url), and serves the seed's photos
 * under /photo/. Requests are form-urlencoded or multipart/form-data POSTs; Backend does the work.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path seed;
    private final HttpServer http;
    private Backend backend;

    /** Port 0 picks a free port. */
    public StubServer(int port, Path seed) throws IOException {
        this.seed = seed;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Drops every change and starts again from the seed file. */
    public synchronized void reset() throws IOException {
        backend = new Backend(seed);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String seed = System.getProperty("stub.seed", "stubs/server/seed.json");
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8080), Paths.get(seed));
        String base = "http://localhost:" + server.port();
        System.out.println("Stand-in backend with " + seed + ": -Dadmin.base.url=" + base + "/admin/ -Dstocktake.base.url=" + base + "/stocktake/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.matches("/photo/[\\w.-]+")) {
                Path file = seed.toAbsolutePath().getParent().resolve(path.substring(7));
                if (Files.isRegularFile(file))
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                else
                    send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data"))
                multipart(body, type, params, files);
            else
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Object reply = null;
            synchronized (this) {
                if (path.startsWith("/admin/"))
                    reply = backend.admin(path.substring(7), params, host);
                else if (path.startsWith("/stocktake/"))
                    reply = backend.stocktake(path.substring(11), params, files);
            }
            if (reply == null)
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Text parts go to params, file parts (those with a filename) to files. */
    private static void multipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find())
            return;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null && filename != null)
                files.put(name, content);
            else if (name != null)
                params.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[ ;]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
