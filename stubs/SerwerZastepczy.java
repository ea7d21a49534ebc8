/*
 * STAND-IN SERVER. It plays, on this machine, the servers that Panic Button calls and that
 * can't be had here: the sign-in service at auth.northwind.example (OpenID discovery, device
 * authorization, token, revocation, and a page on which a person approves a user code), the
 * device gateways under /DeviceGatewayDirect/api/ (activation, config, commands, committed
 * commands, events) at every host name the app uses, and the privacy-policy page.
 * stubs/hosts points those names at 127.0.0.1; the certificate lists them all.
 *
 * A run steers it through /stand-in/ (any host): queue a command, refuse a device, set a
 * device's config, make every call answer an error status, forget the known clients, read
 * what came in, reset.
 *
 * Start: java stubs/SerwerZastepczy.java <PKCS12 keystore, password changeit> [port, 443]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SerwerZastepczy {

    static final String AUTH = "https://auth.northwind.example";
    static final Set<String> KNOWN_CLIENTS = new HashSet<>(Set.of("YOUR_CLIENT_ID"));
    static final int CODE_LIFETIME = 300, TOKEN_LIFETIME = 3600;

    static class DeviceCode { String userCode; boolean approved; long expiresAt; }
    static class Grant { String access, refresh; boolean revoked; long expiresAt; }

    static final SecureRandom random = new SecureRandom();
    static final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    static final Map<String, String> userCodes = new HashMap<>();
    static final Map<String, Grant> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    static final Set<String> refused = new HashSet<>();
    static final Map<String, String> configs = new HashMap<>();
    static final Map<String, List<String>> commands = new HashMap<>();
    static final List<String> events = new ArrayList<>(), committed = new ArrayList<>(), activations = new ArrayList<>();
    static int failStatus = 0;

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ex -> {
            try {
                synchronized (SerwerZastepczy.class) {
                    handle(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "stand-in error: " + e);
            }
        });
        server.start();
        System.out.println("SerwerZastepczy: listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.startsWith("/stand-in/")) {
            control(ex, method, path.substring("/stand-in/".length()), query, body);
            return;
        }
        if (failStatus != 0) {
            send(ex, failStatus, "application/json", "{\"error\":\"server_error\"}");
            return;
        }
        if (path.equals("/polityka-prywatnosci/")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><div class=\"elementor-element elementor-element-e6d6068\">"
                    + "<h2>Polityka prywatności</h2><h5>Dane osobowe</h5>"
                    + "<p>Administratorem danych jest ValnoVia.</p><p>Lokalizację wysyłamy tylko do centrum alarmowego.</p>"
                    + "</div></body></html>");
        } else if (path.equals("/.well-known/openid-configuration")) {
            // The discovery document lists authorization, userinfo, end-session, check-session,
            // introspection and JWKS endpoints that this stub does not serve; requests to them
            // fall to the 404 branch, whereas a real OpenID provider answers them.
            send(ex, 200, "application/json", "{\"issuer\":\"" + AUTH + "\","
                    + "\"authorization_endpoint\":\"" + AUTH + "/connect/authorize\","
                    + "\"token_endpoint\":\"" + AUTH + "/connect/token\","
                    + "\"userinfo_endpoint\":\"" + AUTH + "/connect/userinfo\","
                    + "\"end_session_endpoint\":\"" + AUTH + "/connect/endsession\","
                    + "\"check_session_iframe\":\"" + AUTH + "/connect/checksession\","
                    + "\"revocation_endpoint\":\"" + AUTH + "/connect/revocation\","
                    + "\"introspection_endpoint\":\"" + AUTH + "/connect/introspect\","
                    + "\"device_authorization_endpoint\":\"" + AUTH + "/connect/deviceauthorization\","
                    + "\"jwks_uri\":\"" + AUTH + "/.well-known/openid-configuration/jwks\","
                    + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                    + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
        } else if (path.equals("/connect/deviceauthorization") && method.equals("POST")) {
            deviceAuthorization(ex, form(body));
        } else if (path.equals("/device")) {
            verificationPage(ex, method, method.equals("POST") ? form(body) : query);
        } else if (path.equals("/connect/token") && method.equals("POST")) {
            token(ex, form(body));
        } else if (path.equals("/connect/revocation") && method.equals("POST")) {
            Grant g = byAccess.getOrDefault(form(body).get("token"), byRefresh.get(form(body).get("token")));
            if (g != null) g.revoked = true;
            send(ex, 200, "text/plain", "");
        } else if (path.startsWith("/DeviceGatewayDirect/api/")) {
            gateway(ex, method, path.substring("/DeviceGatewayDirect/api/".length()), query, body);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    static void deviceAuthorization(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!KNOWN_CLIENTS.contains(f.get("client_id"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        DeviceCode dc = new DeviceCode();
        String device = randomHex(32);
        dc.userCode = String.format("%08d", random.nextInt(100_000_000));
        dc.expiresAt = System.currentTimeMillis() + CODE_LIFETIME * 1000L;
        deviceCodes.put(device, dc);
        userCodes.put(dc.userCode, device);
        send(ex, 200, "application/json", "{\"device_code\":\"" + device + "\",\"user_code\":\"" + dc.userCode + "\","
                + "\"verification_uri\":\"" + AUTH + "/device\","
                + "\"verification_uri_complete\":\"" + AUTH + "/device?userCode=" + dc.userCode + "\","
                + "\"interval\":5,\"expires_in\":" + CODE_LIFETIME + "}");
    }

    static void verificationPage(HttpExchange ex, String method, Map<String, String> f) throws IOException {
        String userCode = f.getOrDefault("userCode", "");
        DeviceCode dc = deviceCodes.get(userCodes.get(userCode));
        if (method.equals("POST")) {
            if (dc == null || dc.expiresAt < System.currentTimeMillis()) {
                send(ex, 400, "text/html; charset=utf-8", "<html><body><p>Unknown or expired code</p></body></html>");
                return;
            }
            // Any POST that names a live user code approves it at once, with no sign-in by the
            // person; a real device-flow authorization server authenticates the user before
            // approving.
            dc.approved = true;
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Device approved. You can return to the app.</p></body></html>");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\" action=\"/device\">"
                + "<label>Code <input name=\"userCode\" value=\"" + userCode.replaceAll("[^0-9A-Za-z-]", "") + "\"></label>"
                + "<button type=\"submit\">Approve</button></form></body></html>");
    }

    static void token(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!KNOWN_CLIENTS.contains(f.get("client_id"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String grantType = f.getOrDefault("grant_type", "");
        if (grantType.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            DeviceCode dc = deviceCodes.get(f.get("device_code"));
            if (dc == null) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            } else if (dc.expiresAt < System.currentTimeMillis()) {
                send(ex, 400, "application/json", "{\"error\":\"expired_token\"}");
            } else if (!dc.approved) {
                send(ex, 400, "application/json", "{\"error\":\"authorization_pending\"}");
            } else {
                deviceCodes.remove(f.get("device_code"));
                userCodes.remove(dc.userCode);
                issue(ex);
            }
        } else if (grantType.equals("refresh_token")) {
            Grant old = byRefresh.get(f.get("refresh_token"));
            if (old == null || old.revoked) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            old.revoked = true;
            issue(ex);
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
        }
    }

    static void issue(HttpExchange ex) throws IOException {
        Grant g = new Grant();
        g.access = randomHex(40);
        g.refresh = randomHex(40);
        g.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME * 1000L;
        byAccess.put(g.access, g);
        byRefresh.put(g.refresh, g);
        // The id_token is random hex rather than the signed JWT an OpenID provider returns, so it
        // cannot be parsed or checked against signing keys.
        send(ex, 200, "application/json", "{\"id_token\":\"" + randomHex(40) + "\",\"access_token\":\"" + g.access + "\","
                + "\"refresh_token\":\"" + g.refresh + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_LIFETIME
                + ",\"scope\":\"openid offline_access dgd_api profile\"}");
    }

    static void gateway(HttpExchange ex, String method, String call, Map<String, String> query, String body) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("authorization"));
        Grant g = auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
        // like a signed JWT, an access token stays good until it expires; revocation ends its refresh token
        if (g == null || g.expiresAt < System.currentTimeMillis()) {
            send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        String idMobile = query.get("idMobile");
        if (call.equals("activation") && method.equals("POST")) {
            String id = field(body, "id");
            if (id == null || refused.contains(id)) {
                send(ex, 409, "application/json", "{\"error\":\"device not allowed\"}");
                return;
            }
            activations.add(body);
            send(ex, 201, "application/json", "");
        } else if (call.equals("config") && method.equals("GET") && idMobile != null) {
            send(ex, 200, "application/json", configs.getOrDefault(idMobile, "{\"keepAliveInterval\":300,\"trackingInterval\":60,"
                    + "\"sosPhoneNumber\":\"+48112000112\",\"securityCode\":\"4321\",\"alarmPhones\":\"+48112000112\","
                    + "\"idMobile\":\"" + idMobile + "\"}"));
        } else if (call.equals("commands") && method.equals("GET") && idMobile != null) {
            send(ex, 200, "application/json", "[" + String.join(",", commands.getOrDefault(idMobile, List.of())) + "]");
        } else if (call.equals("commands/commited-commands") && method.equals("PUT")) {
            String device = field(body, "idMobile"), timestamp = field(body, "commitTimestamp");
            List<String> pending = commands.getOrDefault(device, new ArrayList<>());
            if (!pending.removeIf(c -> timestamp != null && timestamp.equals(field(c, "timestamp")))) {
                send(ex, 404, "application/json", "{\"error\":\"no such command\"}");
                return;
            }
            committed.add(body);
            send(ex, 201, "application/json", "");
        } else if (call.equals("events") && method.equals("POST")) {
            String inner = body.trim();
            if (!inner.startsWith("[") || !inner.endsWith("]")) {
                send(ex, 400, "application/json", "{\"error\":\"events must be an array\"}");
                return;
            }
            inner = inner.substring(1, inner.length() - 1).trim();
            if (!inner.isEmpty()) events.add(inner);
            send(ex, 201, "application/json", "");
        } else {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    static void control(HttpExchange ex, String method, String what, Map<String, String> query, String body) throws IOException {
        String idMobile = query.get("idMobile");
        switch (what) {
            case "events": send(ex, 200, "application/json", "[" + String.join(",", events) + "]"); return;
            case "committed": send(ex, 200, "application/json", "[" + String.join(",", committed) + "]"); return;
            case "activations": send(ex, 200, "application/json", "[" + String.join(",", activations) + "]"); return;
            case "commands":
                String command = "{\"timestamp\":" + System.currentTimeMillis() + ",\"type\":" + Integer.parseInt(query.get("type"))
                        + ",\"commitTimestamp\":null}";
                commands.computeIfAbsent(idMobile, k -> new ArrayList<>()).add(command);
                send(ex, 200, "application/json", command);
                return;
            case "refuse": refused.add(idMobile); break;
            case "config": configs.put(idMobile, body); break;
            case "status": failStatus = Integer.parseInt(query.get("code")); break;
            case "forget-clients": KNOWN_CLIENTS.clear(); break;
            case "reset":
                for (Map<?, ?> m : List.of(deviceCodes, userCodes, byAccess, byRefresh, configs, commands)) m.clear();
                refused.clear(); events.clear(); committed.clear(); activations.clear();
                failStatus = 0;
                KNOWN_CLIENTS.add("YOUR_CLIENT_ID");
                break;
            default: send(ex, 404, "text/plain", "unknown control " + what); return;
        }
        send(ex, 200, "text/plain", "ok");
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    // Form bodies are read as forms whatever content type the app sends.
    static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return out;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
