// Stand-in for the app's HTTP back ends: one small server on 127.0.0.1 that
// stores every request it receives (body un-gzipped), serves the files of a folder on GET, and
// answers the paths that a back end's handler is registered for.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class LocalServer {
    /** A request as the server received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Received(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A back end's answer to one request: status and body. */
    public interface Handler {
        Answer answer(Received request) throws IOException;
    }

    public static class Answer {
        public final int status;
        public final byte[] body;
        public final String contentType;

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Answer json(String json) {
            return new Answer(200, "application/json; charset=utf-8",
                    json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final File root;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    public final SensorsReceiver sensors = new SensorsReceiver();

    private LocalServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        // Each back end registers its handlers here.
        handle(SensorsReceiver.PATH, sensors);
        ImeListApi.install(this, root);
        TrackBackEnd.install(this, root);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: any free one), serving files under root. */
    public static LocalServer start(int port, File root) throws IOException {
        return new LocalServer(port, root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** The requests received so far for a path. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            Received request = new Received(exchange, body);
            synchronized (this) {
                received.add(request);
            }
            Handler handler = handlers.get(request.path);
            File file = new File(root, request.path);
            Answer answer;
            if (handler != null) {
                answer = handler.answer(request);
            } else if ("GET".equals(request.method) && file.isFile()
                    && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                answer = new Answer(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                answer = new Answer("GET".equals(request.method) ? 404 : 200, "text/plain", new byte[0]);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }
}
