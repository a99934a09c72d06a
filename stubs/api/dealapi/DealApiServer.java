// Stand-in for two outside servers that can't be had here: the deal site's coupon API (area list
// and single coupons, paths /api-v2/ and /api-v3/) and the affiliate list (any other path). It
// answers from a JSON data file, read again on each request: {"coupons": [coupon objects],
// "affiliates": [{"coupon_original_url", "coupon_url", "priority"}]}. The app reaches it through
// the JVM's HTTP proxy setting (useAsProxy); the app's own URLs stay as they are.
package dealapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealApiServer {
    private final HttpServer server;
    private final File data;

    public DealApiServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP proxy setting at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(exchange.getRequestURI());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(URI uri) throws IOException, JSONException {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray coupons = all.optJSONArray("coupons");
        String path = uri.getPath();
        if (!path.startsWith("/api-v2/") && !path.startsWith("/api-v3/")) {
            JSONArray affiliates = all.optJSONArray("affiliates");
            JSONObject list = new JSONObject();
            for (int i = 0; affiliates != null && i < affiliates.length(); i++) {
                list.put(String.valueOf(i), affiliates.getJSONObject(i));
            }
            return list.toString();
        }
        Map<String, String> query = query(uri);
        if ("area".equals(query.get("type"))) {
            JSONArray areas = new JSONArray();
            for (int i = 0; coupons != null && i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                areas.put(new JSONObject().put("code", coupon.getString("code")).put("cid", coupon.getString("cid")));
            }
            return areas.toString();
        }
        if ("coupon".equals(query.get("type"))) {
            for (int i = 0; coupons != null && i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                if (coupon.getString("cid").equals(query.get("cid"))
                        && coupon.getString("code").equals(query.get("area_code"))) {
                    return coupon.toString();
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    /** Runs the server alone: data file, port. */
    public static void main(String[] args) throws IOException {
        new DealApiServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Deal API stand-in on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
