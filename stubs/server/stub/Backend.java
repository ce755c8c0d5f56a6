package stub;

// Stand-in for the app's HTTP backend (/drive-api/... and /storage/...), which cannot be had.
// One in-memory server built on the JDK's com.sun.net.httpserver; each area of the app adds its
// routes in its own *Api class. Answers {"code":"00",...} on success, {"code":"<other>","msg":"..."} on failure.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    public static final int PORT = 8080;
    public static final int PAGE_SIZE = 10;
    private static Backend instance;

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    public static class Req {
        public String method;
        public String path;
        public Map<String, String> params = new HashMap<>();
        public String[] vars = new String[0];
        public byte[] body;
        public String contentType;

        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    public final File dataDir = new File(System.getProperty("stub.data", "stubs/data"));
    public final Map<String, byte[]> storage = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final List<JSONObject> users = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1000;
    private HttpServer server;

    public final UserApi userApi = new UserApi();
    public final TheoryApi theoryApi = new TheoryApi();
    public final GuideApi guideApi = new GuideApi();
    public final PracticeApi practiceApi = new PracticeApi();
    public final SignupApi signupApi = new SignupApi();
    public final CircleApi circleApi = new CircleApi();

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            Backend b = new Backend();
            b.userApi.register(b);
            b.theoryApi.register(b);
            b.guideApi.register(b);
            b.practiceApi.register(b);
            b.signupApi.register(b);
            b.circleApi.register(b);
            b.listen(PORT);
            instance = b;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in backend on http://localhost:" + PORT + "/drive-api/");
    }

    public void route(String method, String pattern, Handler h) {
        routes.put(method + " " + pattern, h);
    }

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public String smsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[stand-in SMS] code for " + phone + ": " + code);
        return code;
    }

    public boolean checkSms(String phone, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(phone));
    }

    public synchronized JSONObject user(String id) {
        for (JSONObject u : users) {
            if (u.optString("id").equals(id)) return u;
        }
        return null;
    }

    public JSONArray readArray(String file) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(dataDir, file).toPath()), StandardCharsets.UTF_8));
    }

    public static JSONObject ok(Object data) throws Exception {
        JSONObject o = new JSONObject().put("code", "00").put("msg", "");
        if (data != null) o.put("data", data);
        return o;
    }

    public static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("code", "01").put("msg", msg);
    }

    /** Page {@code currentPage} (from 1) of the list; an empty array after the last page. */
    public static JSONArray page(List<JSONObject> list, String currentPage) {
        int p = 1;
        try {
            p = Math.max(1, Integer.parseInt(currentPage));
        } catch (NumberFormatException e) {
        }
        JSONArray a = new JSONArray();
        for (int i = (p - 1) * PAGE_SIZE; i < Math.min(list.size(), p * PAGE_SIZE); i++) a.put(list.get(i));
        return a;
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.path = path;
            req.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            req.body = readAll(ex.getRequestBody());
            parseQuery(ex.getRequestURI().getRawQuery(), req.params);
            if (req.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            if (path.startsWith("/storage/")) {
                byte[] file = storage.get(path.substring("/storage/".length()));
                if (file == null) {
                    File f = new File(new File(dataDir, "storage"), URLDecoder.decode(path.substring("/storage/".length()), "UTF-8"));
                    if (f.isFile()) file = Files.readAllBytes(f.toPath());
                }
                if (file == null) {
                    status = 404;
                    out = "not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    out = file;
                    type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
                            : path.endsWith(".html") ? "text/html; charset=utf-8" : "image/jpeg";
                }
            } else {
                Object result = dispatch(req);
                if (result == null) {
                    status = 404;
                    result = fail("接口不存在: " + req.method + " " + path);
                }
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"code\":\"99\",\"msg\":\"服务器错误\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Req req) throws Exception {
        String prefix = "/drive-api";
        if (!req.path.startsWith(prefix + "/")) return null;
        String[] parts = req.path.substring(prefix.length() + 1).split("/");
        Handler best = null;
        int bestVars = Integer.MAX_VALUE;
        List<String> bestValues = null;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] key = e.getKey().split(" ", 2);
            if (!key[0].equals(req.method)) continue;
            String[] pat = key[1].split("/");
            if (pat.length != parts.length) continue;
            List<String> values = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].equals("{}")) values.add(URLDecoder.decode(parts[i], "UTF-8"));
                else match = pat[i].equals(parts[i]);
            }
            if (match && values.size() < bestVars) {
                best = e.getValue();
                bestVars = values.size();
                bestValues = values;
            }
        }
        if (best == null) return null;
        req.vars = bestValues.toArray(new String[0]);
        return best.handle(req);
    }

    private static void parseQuery(String q, Map<String, String> into) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
