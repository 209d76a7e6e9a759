/*
 * Stand-in for the WaveTask app's JSON server, for local runs and tests only. It is not the real
 * server: it answers just the requests the app makes, computed from stubs/seed.json and from what
 * was posted before (kept in memory).
 *
 *   POST /services/?q=NAME   JSON body -> JSON reply (updimg: multipart/form-data, part "file")
 *   GET  /files/<path>       serves stubs/files/<path> (the folder "files" beside the seed file)
 *
 * Run: java -cp <org.json, e.g. android-all>:<classes> wavestub.WaveServer PORT [seed.json [server_url]]
 * (README gives the Maven command).
 */
package wavestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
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
import java.util.HashMap;
import java.util.Map;

public class WaveServer {

    private final HttpServer _http;
    private final WaveApi _api;
    private final File _filesDir;
    private final String _url;

    private WaveServer(HttpServer http, WaveApi api, File filesDir, String url) {
        _http = http;
        _api = api;
        _filesDir = filesDir;
        _url = url;
    }

    public static WaveServer start(int port, String seedPath) throws IOException {
        return start(port, seedPath, null);
    }

    /**
     * serverUrlOverride: the server_url that custinfo reports (null = this server's own url), so a
     * test can drive the app's CHANGE_SERVER path.
     */
    public static WaveServer start(int port, String seedPath, String serverUrlOverride) throws IOException {
        File seed = new File(seedPath);
        String seedText = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        WaveApi api;
        try {
            api = new WaveApi(new JSONObject(seedText), url, serverUrlOverride != null ? serverUrlOverride : url);
        } catch (JSONException e) {
            http.stop(0);
            throw new IOException("bad seed " + seedPath + ": " + e.getMessage(), e);
        }
        File filesDir = new File(seed.getAbsoluteFile().getParentFile(), "files");
        WaveServer server = new WaveServer(http, api, filesDir, url);
        http.createContext("/services/", server::handleService);
        http.createContext("/files/", server::handleFile);
        http.start();
        return server;
    }

    public String url() {
        return _url;
    }

    public void stop() {
        _http.stop(0);
    }

    /** The live state: seed data with computed dates, plus everything the app posted. */
    public JSONObject data() {
        return _api.state();
    }

    /** The bytes of an image uploaded through updimg, by its file name; null if none. */
    public byte[] upload(String name) {
        return _api.upload(name);
    }

    private void handleService(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String q = query.containsKey("q") ? query.get("q") : "";
            byte[] body = readAll(ex.getRequestBody());
            JSONObject reply;
            if (q.equals("updimg")) {
                reply = _api.updimg(query.get("_code"), ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JSONObject req;
                try {
                    req = new JSONObject(text.isEmpty() ? "{}" : text);
                } catch (JSONException e) {
                    sendJson(ex, 400, WaveApi.error("body is not a JSON object"));
                    return;
                }
                reply = _api.call(q, req, query);
                if (reply == null) {
                    sendJson(ex, 404, WaveApi.error("unknown service: " + q));
                    return;
                }
            }
            sendJson(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, WaveApi.error(String.valueOf(e)));
        }
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File f = new File(_filesDir, rel);
        boolean inside = f.getCanonicalPath().startsWith(_filesDir.getCanonicalPath() + File.separator);
        if (!ex.getRequestMethod().equals("GET") || !inside || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = rel.endsWith(".txt") ? "text/plain; charset=utf-8"
                : rel.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject reply) throws IOException {
        send(ex, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(pair, "UTF-8"), "");
            else m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: WaveServer PORT [seed.json [server_url]]");
            System.exit(2);
        }
        WaveServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/seed.json",
                args.length > 2 ? args[2] : null);
        System.out.println(s.url());
    }
}
