// Stand-in for the society's servers, gatehouse.example and portal.example, which can't be had
// here: one small HTTPS server on 127.0.0.1:443 serving both names (the JVM's hosts file and trust
// store in pom.xml point the names at it). It serves only the routes the app calls.
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocietyServers {
    private static final Pattern VISIT =
            Pattern.compile("gatehouse\\.example/api/v1/visits/([^/]+)/(approve|deny|device-decision)");
    private static final Pattern DUTY =
            Pattern.compile("portal\\.example/api/v1/duty-runs/([^/]+)/(action|device-action)");

    /** Registered push tokens, each with the session (hs_access) that registered it. */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The decision taken on each visit. */
    public static final Map<String, String> visits = new ConcurrentHashMap<>();
    /** The actions taken on each duty run, in order. */
    public static final Map<String, List<String>> dutyRuns = new ConcurrentHashMap<>();

    private static HttpsServer server;

    private SocietyServers() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // The certificate made by build/android.sh, for both names, is the JVM's key store.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/v1/", SocietyServers::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            code = "POST".equals(exchange.getRequestMethod())
                    ? route(host + exchange.getRequestURI().getPath(),
                            session(exchange.getRequestHeaders().getFirst("Cookie")),
                            new JSONObject(body.isEmpty() ? "{}" : body))
                    : 405;
        } catch (JSONException e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    /** The value of hs_access in a Cookie header, or "" when there is no session. */
    private static String session(String cookie) {
        if (cookie == null) return "";
        for (String piece : cookie.split(";")) {
            String[] pair = piece.trim().split("=", 2);
            if (pair[0].equals("hs_access") && pair.length == 2) return pair[1];
        }
        return "";
    }

    private static int route(String target, String session, JSONObject body) {
        if (target.equals("portal.example/api/v1/push/devices")) {
            if (session.isEmpty()) return 401;
            String token = body.optString("token");
            if (token.isEmpty() || !"android".equals(body.optString("platform"))) return 400;
            devices.put(token, session);
            return 201;
        }
        Matcher visit = VISIT.matcher(target);
        if (visit.matches()) {
            boolean byDevice = visit.group(2).equals("device-decision");
            if (!(byDevice ? devices.containsKey(body.optString("token")) : !session.isEmpty())) return 401;
            String decision = byDevice ? body.optString("decision") : visit.group(2);
            if (!decision.equals("approve") && !decision.equals("deny")) return 400;
            return visits.putIfAbsent(visit.group(1), decision) == null ? 200 : 400;
        }
        Matcher duty = DUTY.matcher(target);
        if (duty.matches()) {
            boolean byDevice = duty.group(2).equals("device-action");
            if (!(byDevice ? devices.containsKey(body.optString("token")) : !session.isEmpty())) return 401;
            String action = body.optString("action");
            if (!action.equals("done") && !action.equals("snooze")) return 400;
            List<String> done = dutyRuns.computeIfAbsent(duty.group(1), id -> new CopyOnWriteArrayList<>());
            if (done.contains("done")) return 400;
            done.add(action);
            return 200;
        }
        return 404;
    }
}
