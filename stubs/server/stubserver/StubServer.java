/*
 * The stand-in server for the app's web API and its Aliyun OSS store (see README): HTTPS on port
 * 443 and plain HTTP on port 80 of the address that stubs/hosts gives, routing by path whatever
 * the host, except the OSS host, whose paths are object keys.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String OSS_HOST = "hzquan.oss-cn-hangzhou.aliyuncs.com";

    interface Route {
        Object answer(Req req);
    }

    final Db db;
    private final Oss oss = new Oss();
    private final Map<String, Route> routes = new HashMap<>();
    /** Tests' failures: path → {code, body} that the next call of that path answers, once. */
    private final Map<String, String[]> failNext = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final HttpServer http;

    private StubServer(Path hosts, Path keystore, Path data) throws Exception {
        db = new Db(data);
        UserApi.register(this);
        ForumApi.register(this);
        QuanVideoApi.register(this);
        SectionApi.register(this);
        IndexApi.register(this);
        String ip = Files.readAllLines(hosts).stream().filter(l -> !l.trim().isEmpty() && !l.startsWith("#"))
                .findFirst().orElse("127.0.0.1").trim().split("\\s+")[0];
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore)));
        http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Starts the server: args are stubs/hosts, the keystore that build-android.sh makes, stubs/data.txt. */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("stand-in server running; stop it with Ctrl-C");
    }

    public static StubServer start(Path hosts, Path keystore, Path data) throws Exception {
        return new StubServer(hosts, keystore, data);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    void route(String path, Route route) {
        routes.put(path.toLowerCase(), route);
    }

    /** The https URL an object key is served at; "" stays "". */
    static String url(String key) {
        return key == null || key.isEmpty() || key.startsWith("http") ? (key == null ? "" : key)
                : "https://" + OSS_HOST + "/" + key;
    }

    private static SSLContext ssl(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            byte[] body = readAll(ex.getRequestBody());
            if (host != null && host.startsWith(OSS_HOST)) {
                oss.handle(ex, body);
                return;
            }
            String path = ex.getRequestURI().getPath();
            Req req = new Req(path, ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8), db);
            if (path.equals("/stub/failnext")) { // a test's call: the next call of path fails as given
                failNext.put(req.get("path").toLowerCase(), new String[] {req.get("code"), req.get("body")});
                send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            String[] fail = failNext.remove(path.toLowerCase());
            if (fail != null) {
                send(ex, Integer.parseInt(fail[0]), "application/json; charset=utf-8", fail[1].getBytes(StandardCharsets.UTF_8));
                return;
            }
            Route route = routes.get(path.toLowerCase());
            if (route == null) {
                send(ex, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer = route.answer(req);
            boolean page = answer instanceof String;
            send(ex, 200, page ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                    (page ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        boolean empty = bytes.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
