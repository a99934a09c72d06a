// Stand-in for two outside servers that can't be had here: the deal site's coupon API (area list
// and single coupons, paths /api-v2/ and /api-v3/) and the affiliate list (any other path). It
// answers from a JSON data file, read again on each request: {"coupons": [coupon objects],
// "affiliates": [{"coupon_original_url", "coupon_url", "priority"}]}. It speaks HTTPS only, with a
// key pair that keytool makes for it at start. The app reaches it through the JVM's HTTPS proxy
// setting (useAsProxy): the proxy port answers CONNECT for any host and tunnels to the server, and
// the JVM's HTTPS connections trust this server's certificate, and only it, for every host. The
// app's own URLs stay as they are.
package dealapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealApiServer {
    private static final char[] PASSWORD = "dealapi".toCharArray();
    private static KeyStore keys;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext tls;
    private final Certificate certificate;
    private final File data;

    public DealApiServer(File data, int port) throws IOException {
        this.data = data;
        try {
            KeyStore store = keys();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(store);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            certificate = store.getCertificate("dealapi");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "dealapi-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** The key pair and self-signed certificate, made once by the JDK's keytool. */
    private static synchronized KeyStore keys() throws IOException, GeneralSecurityException {
        if (keys == null) {
            File file = File.createTempFile("dealapi", ".p12");
            file.delete();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            try {
                Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dealapi", "-keyalg", "EC",
                        "-dname", "CN=dealapi", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
                process.getInputStream().readAllBytes();
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in, PASSWORD);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                file.delete();
            }
        }
        return keys;
    }

    /** Points the JVM's HTTPS proxy setting at this server and makes HTTPS connections trust it. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return certificate.equals(session.getPeerCertificates()[0]);
            } catch (IOException e) {
                return false;
            }
        });
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers each CONNECT on the proxy port and tunnels its bytes to the HTTPS server. */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "dealapi-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                Thread back = new Thread(() -> copy(upstream, c), "dealapi-tunnel");
                back.start();
                copy(c, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the connection is over
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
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
        System.out.println("Deal API stand-in (HTTPS, through its proxy port) on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
