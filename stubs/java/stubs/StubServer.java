/*
 * STAND-IN, not the real service. It stands in for the servers the parent app calls, which
 * can't be had here and which command the kids' tablets: the family hub
 * (https://family-hub.example), the cloud (https://ai.brightway.example), the update host
 * (https://updates.example) and a home dashboard (plain HTTP on this machine). One JDK-only
 * server answers them all from state kept in memory, seeded from stubs/seed.json; what the
 * app posts changes that state, and later reads show it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** The home dashboard's address on this machine. */
    public static final String DASHBOARD_URL = "http://127.0.0.1:8999";
    private static final int DASHBOARD_PORT = 8999;

    private static HttpsServer https;
    private static HttpServer dashboard;
    private static JSONObject state;
    private static int nextId = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StubServer() {}

    private record Reply(int code, Object body) {}

    /** Starts the listeners (once per JVM) and loads the seed afresh. */
    public static synchronized void start() throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
        if (https == null) {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore")))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS classes set up their curves once; under Robolectric the first
            // provider is Conscrypt, which can't, so they are set up with it stepped aside.
            Provider first = Security.getProviders()[0];
            Security.removeProvider(first.getName());
            try { ssl.createSSLEngine(); } finally { Security.insertProviderAt(first, 1); }
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        startDashboard();
    }

    public static synchronized void startDashboard() throws IOException {
        if (dashboard != null) return;
        dashboard = HttpServer.create(new InetSocketAddress("127.0.0.1", DASHBOARD_PORT), 0);
        dashboard.createContext("/", StubServer::handle);
        dashboard.setExecutor(Executors.newCachedThreadPool());
        dashboard.start();
    }

    public static synchronized void stopDashboard() {
        if (dashboard != null) dashboard.stop(0);
        dashboard = null;
    }

    /** The live state, for a test to read or to change what the tablets would have sent. */
    public static synchronized JSONObject state() { return state; }

    /** The seeded family, where the seed's parent signs in. */
    public static synchronized JSONObject family() throws Exception { return state.getJSONArray("families").getJSONObject(0); }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (StubServer.class) {
                r = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), token, in);
            }
        } catch (Exception e) {
            r = new Reply(400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
        byte[] out = r.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Reply route(String call, String token, JSONObject in) throws Exception {
        switch (call) {
            // Served as a static file is written: slashes unescaped.
            case "GET /apps/kids-parent/version.json":
                return new Reply(200, state.getJSONObject("version").toString().replace("\\/", "/"));
            case "POST /api/family/signup": return signup(in);
            case "POST /api/family/signin": return signin(in);
            case "POST /api/family/join": return join(in);
            case "POST /kids-api/auth/google": return google(in);
            default: break;
        }
        JSONObject fam = familyOf(token);
        if (fam == null) return new Reply(401, error("sign in first"));
        switch (call) {
            case "GET /kids-api/family/children":
            case "GET /api/family/children": {
                JSONArray kids = new JSONArray();
                for (JSONObject k : each(fam.getJSONArray("children")))
                    kids.put(new JSONObject().put("id", k.getLong("id")).put("name", k.getString("name")));
                return ok(new JSONObject().put("children", kids));
            }
            case "POST /kids-api/family/children": {
                String name = in.optString("name", "").trim();
                if (name.isEmpty() || !in.optString("pin", "").matches("\\d{4,}")) return new Reply(400, error("name and pin"));
                long id = ++nextId;
                fam.getJSONArray("children").put(new JSONObject().put("id", id).put("name", name).put("pin", in.getString("pin")));
                return ok(new JSONObject().put("ok", true).put("id", id));
            }
            case "POST /kids-api/pairing/generate":
            case "POST /api/pairing/generate": {
                JSONObject kid = find(fam.getJSONArray("children"), "id", in.optLong("child_id", -1));
                if (kid == null) return new Reply(400, error("unknown child"));
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
                return ok(new JSONObject().put("code", code.toString())
                        .put("expires_at", Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("child_name", kid.getString("name")));
            }
            case "GET /api/questions": return ok(fam.getJSONObject("questions"));
            case "GET /api/ideas": return ok(new JSONObject().put("ideas", fam.getJSONArray("ideas")));
            case "POST /api/ideas/approve": {
                JSONObject idea = find(fam.getJSONArray("ideas"), "id", in.optLong("id", -1));
                if (idea == null) return new Reply(404, error("unknown idea"));
                idea.put("status", "approved");
                fam.getJSONArray("builds").put(new JSONObject().put("id", ++nextId)
                        .put("app_name", idea.getString("idea")).put("version", "1.0").put("kid", idea.getString("kid"))
                        .put("status", "queued").put("shared_with_siblings", 0)
                        .put("started_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("finished_at", "").put("apk_url", ""));
                return ok(new JSONObject().put("ok", true));
            }
            case "GET /api/controls": return ok(new JSONObject().put("controls", fam.getJSONArray("controls")));
            case "POST /api/controls": {
                JSONObject c = find(fam.getJSONArray("controls"), "child_id", in.optLong("child_id", -1));
                if (c == null) return new Reply(404, error("unknown child"));
                for (java.util.Iterator<String> k = in.keys(); k.hasNext(); ) { String key = k.next(); c.put(key, in.get(key)); }
                c.put("staged", true);
                return ok(new JSONObject().put("ok", true));
            }
            case "POST /api/parent/message":
                return record(fam, "messages", find(fam.getJSONArray("children"), "id", in.optLong("child_id", -1)), in);
            case "POST /api/parent/wipe":
                return record(fam, "wipes", find(fam.getJSONArray("children"), "id", in.optLong("child_id", -1)), in);
            case "POST /api/kid-pin/reset":
                return record(fam, "pin_resets", find(fam.getJSONArray("children"), "name", in.optString("kid_name")), in);
            case "GET /api/builds": return ok(new JSONObject().put("builds", fam.getJSONArray("builds")));
            case "GET /kids-api/apps": return ok(new JSONObject().put("devices", fam.getJSONArray("devices")));
            case "POST /kids-api/apps/state": {
                JSONObject dev = find(fam.getJSONArray("devices"), "child_id", in.optLong("child_id", -1));
                JSONObject app = dev == null ? null : find(dev.getJSONArray("apps"), "package", in.optString("package"));
                if (app == null) return new Reply(404, error("unknown app"));
                app.put("state", in.getString("state"));
                return ok(new JSONObject().put("ok", true));
            }
            case "GET /kids-api/media": return ok(new JSONObject().put("items", fam.getJSONArray("media")));
            case "POST /kids-api/media/ack": {
                JSONArray ids = in.getJSONArray("media_ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject m = find(fam.getJSONArray("media"), "media_id", ids.getString(i));
                    if (m != null) m.put("is_new", false);
                }
                return ok(new JSONObject().put("ok", true));
            }
            default: break;
        }
        if (call.startsWith("DELETE /api/builds/")) {
            JSONArray builds = fam.getJSONArray("builds");
            long id = Long.parseLong(call.substring("DELETE /api/builds/".length()));
            for (int i = 0; i < builds.length(); i++) {
                if (builds.getJSONObject(i).getLong("id") == id) {
                    builds.remove(i);
                    return ok(new JSONObject().put("deleted", true));
                }
            }
            return new Reply(404, error("unknown build"));
        }
        return new Reply(404, error("no such call"));
    }

    private static Reply signup(JSONObject in) throws Exception {
        String email = in.getString("email");
        if (parentByEmail(email) != null) return new Reply(409, error("email taken"));
        return credentials(newFamily(), newParent(in.getString("name"), email, in.getString("pin")));
    }

    private static Reply signin(JSONObject in) throws Exception {
        JSONObject p = parentByEmail(in.optString("email"));
        if (p == null || !p.getString("pin").equals(in.optString("pin"))) return new Reply(401, error("wrong email or pin"));
        return credentials(familyOf(p.getString("token")), p);
    }

    private static Reply join(JSONObject in) throws Exception {
        String code = in.getString("code");
        for (JSONObject fam : each(state.getJSONArray("families"))) {
            JSONObject invite = find(fam.getJSONArray("invites"), "code", code);
            if (invite == null) continue;
            if (invite.getBoolean("used")) return new Reply(410, error("code used"));
            if (parentByEmail(in.getString("email")) != null) return new Reply(409, error("email taken"));
            invite.put("used", true);
            return credentials(fam, newParent(in.getString("name"), in.getString("email"), in.getString("pin")));
        }
        return new Reply(404, error("unknown code"));
    }

    /** The ID token is a JWT whose payload names the parent's email; its signature is not checked. */
    private static Reply google(JSONObject in) throws Exception {
        String[] parts = in.getString("id_token").split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String email = claims.getString("email");
        JSONObject p = parentByEmail(email);
        if (p != null) return credentials(familyOf(p.getString("token")), p);
        return credentials(newFamily(), newParent(claims.optString("name", email), email, ""));
    }

    private static JSONObject newFamily() throws Exception {
        JSONObject fam = new JSONObject().put("family_id", "fam-" + (++nextId))
                .put("parents", new JSONArray()).put("invites", new JSONArray()).put("children", new JSONArray())
                .put("questions", new JSONObject().put("unanswered", new JSONArray()).put("answered", new JSONArray()))
                .put("ideas", new JSONArray()).put("builds", new JSONArray()).put("controls", new JSONArray())
                .put("devices", new JSONArray()).put("media", new JSONArray());
        state.getJSONArray("families").put(fam);
        return fam;
    }

    private static JSONObject newParent(String name, String email, String pin) throws Exception {
        byte[] t = new byte[12];
        RANDOM.nextBytes(t);
        return new JSONObject().put("name", name).put("email", email).put("pin", pin)
                .put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(t));
    }

    private static Reply credentials(JSONObject fam, JSONObject parent) throws Exception {
        JSONArray parents = fam.getJSONArray("parents");
        if (find(parents, "token", parent.getString("token")) == null) parents.put(parent);
        return ok(new JSONObject().put("parent_token", parent.getString("token")).put("family_id", fam.getString("family_id")));
    }

    private static Reply record(JSONObject fam, String list, JSONObject kid, JSONObject in) throws Exception {
        if (kid == null) return new Reply(404, error("unknown child"));
        if (!fam.has(list)) fam.put(list, new JSONArray());
        fam.getJSONArray(list).put(in);
        return ok(new JSONObject().put("ok", true));
    }

    private static JSONObject parentByEmail(String email) throws Exception {
        for (JSONObject fam : each(state.getJSONArray("families"))) {
            JSONObject p = find(fam.getJSONArray("parents"), "email", email);
            if (p != null) return p;
        }
        return null;
    }

    private static JSONObject familyOf(String token) throws Exception {
        if (token.isEmpty()) return null;
        for (JSONObject fam : each(state.getJSONArray("families")))
            if (find(fam.getJSONArray("parents"), "token", token) != null) return fam;
        return null;
    }

    /** The first entry whose key holds that value (numbers compared as longs). */
    private static JSONObject find(JSONArray arr, String key, Object value) throws Exception {
        for (JSONObject o : each(arr)) {
            Object v = o.opt(key);
            if (v instanceof Number && value instanceof Number
                    ? ((Number) v).longValue() == ((Number) value).longValue() : value.equals(v)) return o;
        }
        return null;
    }

    private static java.util.List<JSONObject> each(JSONArray arr) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private static Reply ok(JSONObject body) { return new Reply(200, body); }

    private static JSONObject error(String why) throws Exception { return new JSONObject().put("error", why); }
}
