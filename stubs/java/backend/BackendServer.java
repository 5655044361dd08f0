/*
 * Stand-in for the app's backend (the member portal, clinic, locator, maintenance, content and
 * YouTube Data API hosts), which can't be had here. A small HTTP server on 127.0.0.1 that routes by
 * path, keeps its data in memory, seeded from stubs/backend-data.json, and does the real work of
 * each call. The app is pointed at it by the system property "backend.url" (RequestManager).
 * Start it alone with: java -cp <classes>:<android-all.jar> backend.BackendServer [port]
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    /** One call: what the app sent. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Headers headers;
        public byte[] body = new byte[0];

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            String text = bodyText().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        /** The form body (application/x-www-form-urlencoded), or the query when there is none. */
        public Map<String, String> form() {
            Map<String, String> form = parseQuery(bodyText());
            return form.isEmpty() ? query : form;
        }

        /** A value from the query, else the form body, else the JSON body. */
        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            Map<String, String> form = parseQuery(bodyText());
            if (form.containsKey(name)) return form.get(name);
            try {
                JSONObject json = json();
                return json.has(name) ? json.get(name).toString() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** One answer. */
    public static class Response {
        public int status;
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public static Response json(int status, Object json) {
            Response r = new Response();
            r.status = status;
            r.body = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
            r.headers.put("Content-Type", "application/json; charset=utf-8");
            return r;
        }

        public static Response ok(Object json) {
            return json(200, json);
        }

        public static Response bytes(int status, String contentType, byte[] body) {
            Response r = new Response();
            r.status = status;
            r.body = body;
            r.headers.put("Content-Type", contentType);
            return r;
        }

        /** An error as the app reads it: the status and the text in the "Message" header. */
        public static Response error(int status, String message) {
            Response r = json(status, "{}");
            if (message != null) r.headers.put("Message", message);
            return r;
        }

        /** A 409 whose body lists the reasons as [{"r":"..."}]. */
        public static Response conflict(String... reasons) {
            JSONArray array = new JSONArray();
            for (String reason : reasons) {
                array.put(new JSONObject(java.util.Collections.singletonMap("r", reason)));
            }
            return json(409, array);
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    /** The data, seeded from the data file and changed by the calls. */
    public final JSONObject data;
    /** What the server did (OTPs sent, ...), for a person to read. */
    public final List<String> log = new ArrayList<>();

    /** Access tokens issued by the login calls, to the member's NRIC. */
    public final Map<String, String> tokens = new HashMap<>();

    public BackendServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::serve);
        new ContentApi(this).register();
        new UsersApi(this).register();
        new ClaimsApi(this).register();
        new CatalogApi(this).register();
        new ParseApi(this).register();
    }

    public static BackendServer start(int port, File dataFile) throws Exception {
        BackendServer backend = new BackendServer(port, dataFile);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Decrypts a password the app encrypted with MHCEncrypter (the same key pair). */
    public String decrypt(String encrypted) {
        return com.zalratra.android.utility.MHCEncrypter.decrypt(encrypted);
    }

    /** The member whose NRIC is given, or null. */
    public JSONObject member(String nric) {
        JSONArray members = data.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member.optString("nric").equalsIgnoreCase(nric == null ? "" : nric.trim())) return member;
        }
        return null;
    }

    /** Issues an access token for the member. */
    public String issueToken(JSONObject member) {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, member.optString("nric"));
        return token;
    }

    /** The member a protected call is made for: a known AccessToken header, else null (401). */
    public JSONObject authorized(Request request) {
        String token = request.header("AccessToken");
        return token == null ? null : member(tokens.get(token));
    }

    /** Routes "METHOD /path" (HEAD falls back to GET). */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** Routes "METHOD /prefix..." for every path that starts with the prefix (exact routes first, then the longest prefix). */
    public void routePrefix(String method, String prefix, Handler handler) {
        prefixRoutes.put(method + " " + prefix, handler);
    }

    private Handler find(String method, String path) {
        String key = method + " " + path;
        Handler handler = routes.get(key);
        String best = null;
        for (String prefix : prefixRoutes.keySet()) {
            if (handler == null && key.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? handler : prefixRoutes.get(best);
    }

    public synchronized void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = parseQuery(exchange.getRequestURI().getRawQuery());
        request.headers = exchange.getRequestHeaders();
        request.body = readAll(exchange.getRequestBody());
        Handler handler = find(request.method, request.path);
        if (handler == null && "HEAD".equals(request.method)) {
            handler = find("GET", request.path);
        }
        Response response;
        try {
            synchronized (this) {
                response = handler == null ? Response.error(404, null) : handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, null);
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(request.method);
        if (head) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(response.body.length));
        }
        exchange.sendResponseHeaders(response.status, head ? -1 : response.body.length == 0 ? -1 : response.body.length);
        if (!head && response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty() || query.trim().startsWith("{") || query.trim().startsWith("[")) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // not a form pair
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port, new File(args.length > 1 ? args[1] : "stubs/backend-data.json"));
        System.out.println("backend at " + backend.baseUrl());
    }
}
