/*
 * Stand-in for the app's REST server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server with Gson, state kept in memory and seeded at each start from
 * stubs/data/seed.json. Each area's endpoints live in their own *Api class.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int DEFAULT_PORT = 8000;
    static final Gson GSON = new Gson();

    /** One endpoint's work: returns the reply for a request. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** A parsed request: path parameters, query, JSON body and the signed-in user. */
    public static class Req {
        public final String method, path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public JsonObject body = new JsonObject();
        public JsonObject user;
        public String token;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        /** A query value as an int, or null when absent or not a number. */
        public Integer intQuery(String name) {
            try { return Integer.valueOf(query.get(name)); } catch (Exception e) { return null; }
        }
    }

    /** A reply: status, content type and bytes. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] bytes;

        public Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(JsonObject body) {
            if (!body.has("success")) body.addProperty("success", true);
            return json(200, body);
        }

        /** {success:true, message, data?}. */
        public static Reply ok(String message, JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            if (message != null) o.addProperty("message", message);
            if (data != null) o.add("data", data);
            return json(200, o);
        }

        public static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", message);
            return json(status, o);
        }

        public static Reply text(String contentType, String text) {
            return new Reply(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final Handler handler;

        Route(String method, String template, boolean open, Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(sb, "([^/]+)");
            }
            m.appendTail(sb);
            this.pattern = Pattern.compile(sb.toString());
        }
    }

    public final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final int port;
    private HttpServer http;

    public StubServer(int port) {
        this.port = port;
        this.store = Store.seeded();
        AuthApi.register(this);
        ShellApi.register(this);
        ProjectsApi.register(this);
        MoneyApi.register(this);
        InvestorsApi.register(this);
        VendorsApi.register(this);
        UsersApi.register(this);
    }

    /** Adds an endpoint that needs a live token; {name} parts of the path become params. */
    public void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** Adds an endpoint that is served without a token. */
    public void onOpen(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            reply = Reply.error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        if (reply.bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.bytes); }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Req req = new Req(method, path);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) req.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0) {
            JsonElement el = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (el.isJsonObject()) req.body = el.getAsJsonObject();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            req.token = auth.substring(7);
            req.user = store.userForToken(req.token);
        }
        boolean pathFound = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!r.method.equals(method)) continue;
            if (!r.open && req.user == null) return Reply.error(401, "Unauthenticated.");
            for (int i = 0; i < r.names.size(); i++) req.params.put(r.names.get(i), m.group(i + 1));
            synchronized (store) {
                boolean logged = !r.open && !"GET".equals(method);
                String recordName = logged ? store.recordName(req) : null;   // before a delete removes the record
                Reply reply = r.handler.handle(req);
                if (logged && reply.status < 300) store.logActivity(req, reply, recordName);
                return reply;
            }
        }
        return Reply.error(pathFound ? 405 : 404, "Not found: " + method + " " + path);
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("Stub server on " + s.baseUrl());
    }
}
