/*
 * A working replacement for the punch backend's exit RPC (the real server can't be had here), written
 * from its one caller, ExitReportWorker: an HTTPS server on this machine that issues tickets for open
 * shifts at a branch and ends a shift when its exit is reported from outside the branch.
 */
package punchbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PunchBackend implements AutoCloseable {

    /** The branch whose shift a ticket opened. */
    private record Branch(double latitude, double longitude, double radiusMeters) {}

    private final String anonKey;
    private final HttpsServer server;
    private final Map<String, Branch> openShifts = new ConcurrentHashMap<>();
    private volatile boolean down;
    private volatile JSONObject lastReport;

    /** Serves on a free loopback port with the build's key for punch-backend.example. */
    public PunchBackend(String anonKey, String keyStore, char[] password) throws Exception {
        this.anonKey = anonKey;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rest/v1/rpc/mobile_punch_exit", this::exit);
        server.start();
    }

    /** The base URL that the app saves, through the name punch-backend.example. */
    public String url() {
        return "https://punch-backend.example:" + server.getAddress().getPort();
    }

    /** Opens a shift at a branch and answers its ticket. */
    public String issueTicket(double latitude, double longitude, double radiusMeters) {
        String ticket = UUID.randomUUID().toString();
        openShifts.put(ticket, new Branch(latitude, longitude, radiusMeters));
        return ticket;
    }

    public boolean isOpen(String ticket) {
        return openShifts.containsKey(ticket);
    }

    /** The last exit report read, as sent. */
    public JSONObject lastReport() {
        return lastReport;
    }

    /** While set, every call is answered 503, as by a backend in trouble. */
    public void setDown(boolean down) {
        this.down = down;
    }

    private void exit(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (down) {
            answer(ex, 503, "{\"message\":\"unavailable\"}");
        } else if (!anonKey.equals(ex.getRequestHeaders().getFirst("apikey"))
                || !("Bearer " + anonKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{\"message\":\"Invalid API key\"}");
        } else {
            JSONObject call;
            try {
                call = new JSONObject(body);
            } catch (org.json.JSONException e) {
                answer(ex, 400, "{\"message\":\"Could not read the body\"}");
                return;
            }
            lastReport = call;
            answer(ex, 200, endShift(call).toString());
        }
    }

    private JSONObject endShift(JSONObject call) {
        String ticket = call.optString("_ticket");
        Branch branch = openShifts.get(ticket);
        JSONObject out = new JSONObject();
        try {
            if (branch == null) {
                return out.put("ok", false).put("reason", "no_open_shift");
            }
            if (!call.isNull("_latitude") && !call.isNull("_longitude")
                    && meters(branch, call.getDouble("_latitude"), call.getDouble("_longitude")) <= branch.radiusMeters) {
                return out.put("ok", false).put("reason", "still_inside");
            }
            openShifts.remove(ticket);
            return out.put("ok", true);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance from the branch's centre. */
    private static double meters(Branch b, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - b.latitude);
        double dLng = Math.toRadians(longitude - b.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(b.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static void answer(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs alone: PunchBackend ANON_KEY LATITUDE LONGITUDE RADIUS issues one ticket and serves until stopped. */
    public static void main(String[] args) throws Exception {
        PunchBackend backend = new PunchBackend(args[0], "target/punch-backend.p12", "changeit".toCharArray());
        String ticket = backend.issueTicket(Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                Double.parseDouble(args[3]));
        System.out.println(backend.url() + " ticket " + ticket);
    }
}
