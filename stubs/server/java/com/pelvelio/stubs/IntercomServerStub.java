// Stands in for the intercom's provisioning + signaling server (HTTP GET /get_new_sim and the
// WebSocket signaling protocol), on loopback, for tests and the start.
package com.pelvelio.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Loopback server: {@code GET /get_new_sim} issues a SIM (fresh Ed25519 key, next user number);
 * a WebSocket upgrade on any other path speaks the signaling protocol (challenge/response auth,
 * call setup, offer/answer/ice-candidate relay). Point the app's serverUrl at {@link #httpUrl()}
 * and its signaling URL at {@link #wsUrl()}.
 */
public final class IntercomServerStub {
    public static final String PROVIDER_ID = "4";
    public static final String PROVIDER_NAME = "Loopback Intercom";

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUserNumber;
    private final AtomicLong nextCallId = new AtomicLong(1);
    /** user number → public key hex, for every SIM this server issued. */
    private final Map<String, String> issuedKeys = new HashMap<>();
    /** user number → the authenticated session that currently receives its messages. */
    private final Map<String, Session> online = new HashMap<>();
    /** callId → call. */
    private final Map<String, Call> calls = new LinkedHashMap<>();

    public IntercomServerStub() { this(1000); }

    /** @param firstUserNumber the user number the first issued SIM gets; later ones count up. */
    public IntercomServerStub(int firstUserNumber) { nextUserNumber = new AtomicInteger(firstUserNumber); }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath() == null ? "/" : request.getPath();
                int q = path.indexOf('?');
                if (q >= 0) path = path.substring(0, q);
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new Session());
                }
                if ("GET".equals(request.getMethod()) && path.equals("/get_new_sim")) {
                    return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody(provisionSim());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public int port() { return server.getPort(); }

    /** Base for SimManager ("serverUrl"): it appends "/get_new_sim" itself. */
    public String httpUrl() { return "http://127.0.0.1:" + port(); }

    /** SignalingClient connects to this URL as given (any path upgrades). */
    public String wsUrl() { return "ws://127.0.0.1:" + port() + "/"; }

    public void shutdown() throws IOException {
        synchronized (this) {
            for (Session s : online.values()) {
                try { s.ws.close(1001, "server shutdown"); } catch (RuntimeException ignored) { }
            }
            online.clear();
            calls.clear();
        }
        server.shutdown();
    }

    // ---- provisioning ----

    private String provisionSim() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        String pub = hex(new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded());
        String user = Integer.toString(nextUserNumber.getAndIncrement());
        synchronized (this) { issuedKeys.put(user, pub); }
        Map<String, Object> identity = obj("userNumber", user, "providerId", PROVIDER_ID,
                "fullNumber", fullNumber(user), "displayName", "SP-" + user);
        Map<String, Object> crypto = obj("privateKeyHex", hex(seed), "publicKeyHex", pub);
        return Json.write(obj("success", true, "sim", obj("identity", identity, "crypto", crypto)));
    }

    private static String fullNumber(String user) { return PROVIDER_ID + "0" + user; }

    /** The user number a dialed/presented number stands for: itself, or the full number less "40". */
    private synchronized String userOf(String number) {
        String n = number == null ? "" : number.trim();
        String prefix = PROVIDER_ID + "0";
        if (issuedKeys.containsKey(n) || online.containsKey(n)) return n;
        if (n.startsWith(prefix) && n.length() > prefix.length()) {
            String u = n.substring(prefix.length());
            if (issuedKeys.containsKey(u) || online.containsKey(u)) return u;
        }
        return n;
    }

    // ---- signaling ----

    private static final class Call {
        final String id, callerUser, calleeUser, dialed, mediaType;
        Call(String id, String callerUser, String calleeUser, String dialed, String mediaType) {
            this.id = id; this.callerUser = callerUser; this.calleeUser = calleeUser;
            this.dialed = dialed; this.mediaType = mediaType;
        }
        String otherThan(String user) {
            if (user.equals(callerUser)) return calleeUser;
            if (user.equals(calleeUser)) return callerUser;
            return null;
        }
    }

    private final class Session extends WebSocketListener {
        volatile WebSocket ws;
        String user;            // set once authenticated
        String displayName;
        String pendingUser, pendingKey, nonce;
        long timestamp;

        void send(Map<String, Object> msg) { ws.send(Json.write(msg)); }

        @Override public void onOpen(WebSocket webSocket, Response response) { ws = webSocket; }

        @Override public void onMessage(WebSocket webSocket, String text) {
            ws = webSocket;
            Map<String, Object> m;
            try { m = Json.parseObject(text); } catch (RuntimeException e) { return; }
            String type = str(m, "type");
            switch (type) {
                case "ping": send(obj("type", "pong")); return;
                case "sim-auth-init": authInit(m); return;
                case "sim-auth-verify": authVerify(m); return;
                default:
            }
            synchronized (IntercomServerStub.this) {
                if (user == null || online.get(user) != this) {
                    if (type.equals("call-invite")) send(obj("type", "call-failed", "reason", "Not authenticated"));
                    return;
                }
                switch (type) {
                    case "call-invite": invite(m); break;
                    case "call-accept": accept(m); break;
                    case "call-reject": reject(m); break;
                    case "call-end": end(m); break;
                    case "offer": case "answer": case "ice-candidate": relay(m, text); break;
                    default: // unknown types are ignored, as the app does
                }
            }
        }

        private void authInit(Map<String, Object> m) {
            byte[] n = new byte[16];
            random.nextBytes(n);
            synchronized (IntercomServerStub.this) {
                pendingUser = userOf(str(m, "userNumber"));
                pendingKey = str(m, "publicKeyHex");
                nonce = hex(n);
                timestamp = System.currentTimeMillis();
            }
            send(obj("type", "sim-challenge", "nonce", nonce, "timestamp", timestamp));
        }

        private void authVerify(Map<String, Object> m) {
            Session superseded = null;
            String error = null;
            synchronized (IntercomServerStub.this) {
                String claimed = userOf(str(m, "userNumber"));
                String issued = issuedKeys.get(claimed);
                String key = issued != null ? issued : pendingKey;
                if (nonce == null || !nonce.equals(str(m, "nonce"))) error = "Unknown or expired challenge";
                else if (!claimed.equals(pendingUser)) error = "User number does not match sim-auth-init";
                else if (key == null || key.isEmpty()) error = "No public key for " + claimed;
                else if (!verify(key, nonce + ":" + timestamp, str(m, "signatureHex"))) error = "Invalid signature";
                nonce = null;
                if (error == null) {
                    if (user != null && online.get(user) == this) online.remove(user);
                    user = claimed;
                    String dn = str(m, "displayName");
                    displayName = dn.isEmpty() ? "SP-" + claimed : dn;
                    Session old = online.put(claimed, this);
                    if (old != null && old != this) { old.user = null; superseded = old; }
                }
            }
            if (error != null) { send(obj("type", "sim-auth-failure", "error", error)); return; }
            if (superseded != null) {
                superseded.send(obj("type", "session-superseded", "reason", "Signed in on another session"));
            }
            send(obj("type", "sim-auth-success", "providerId", PROVIDER_ID, "providerName", PROVIDER_NAME));
        }

        // The handlers below run holding the server lock.

        private void invite(Map<String, Object> m) {
            String dialed = str(m, "targetNumber").trim();
            String mediaType = str(m, "mediaType").isEmpty() ? "audio" : str(m, "mediaType");
            Session target = online.get(userOf(dialed));
            if (dialed.isEmpty() || target == null) {
                send(obj("type", "call-failed", "reason", "User offline", "targetNumber", dialed));
                return;
            }
            String callId = "call-" + nextCallId.getAndIncrement() + "-" + hex(randomBytes(4));
            calls.put(callId, new Call(callId, user, target.user, dialed, mediaType));
            target.send(obj("type", "incoming-call", "callId", callId, "callerNumber", fullNumber(user),
                    "callerDisplayName", displayName, "mediaType", mediaType));
            send(obj("type", "call-ringing", "targetNumber", dialed,
                    "targetDisplayName", target.displayName, "callId", callId));
        }

        private void accept(Map<String, Object> m) {
            Call c = calls.get(str(m, "callId"));
            if (c == null || c.otherThan(user) == null) return;
            sendTo(c.otherThan(user), obj("type", "call-accepted", "callId", c.id, "targetNumber", c.dialed));
        }

        private void reject(Map<String, Object> m) {
            Call c = calls.get(str(m, "callId"));
            if (c == null || c.otherThan(user) == null) return;
            calls.remove(c.id);
            String reason = str(m, "reason");
            sendTo(c.otherThan(user), "Busy".equalsIgnoreCase(reason)
                    ? obj("type", "call-failed", "reason", reason, "callId", c.id)
                    : obj("type", "call-rejected", "callId", c.id, "reason", reason));
        }

        private void end(Map<String, Object> m) {
            Call c = calls.get(str(m, "callId"));
            if (c != null && c.otherThan(user) == null) c = null;
            String target = str(m, "targetNumber");
            if (c == null && !target.isEmpty()) {
                String peer = userOf(target);
                for (Call k : calls.values()) {   // latest matching call wins
                    if (user.equals(k.callerUser) && peer.equals(k.calleeUser)) c = k;
                }
                if (c == null) for (Call k : calls.values()) {
                    if (peer.equals(k.otherThan(user))) c = k;
                }
            }
            if (c == null) return;
            calls.remove(c.id);
            sendTo(c.otherThan(user), obj("type", "call-ended", "callId", c.id, "reason", str(m, "reason")));
        }

        private void relay(Map<String, Object> m, String raw) {
            Call c = calls.get(str(m, "callId"));
            String other = c == null ? null : c.otherThan(user);
            if (other == null) return;
            Session s = online.get(other);
            if (s != null) s.ws.send(raw);
        }

        private void sendTo(String userNumber, Map<String, Object> msg) {
            Session s = online.get(userNumber);
            if (s != null) s.send(msg);
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            drop();
        }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) { drop(); }
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { drop(); }

        private void drop() {
            synchronized (IntercomServerStub.this) {
                if (user != null && online.get(user) == this) online.remove(user);
                user = null;
            }
        }
    }

    // ---- helpers ----

    private byte[] randomBytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static boolean verify(String publicKeyHex, String message, String signatureHex) {
        try {
            byte[] pub = unhex(publicKeyHex), sig = unhex(signatureHex);
            if (pub.length != 32 || sig.length != 64) return false;
            Ed25519Signer v = new Ed25519Signer();
            v.init(false, new Ed25519PublicKeyParameters(pub, 0));
            byte[] msg = message.getBytes(StandardCharsets.UTF_8);
            v.update(msg, 0, msg.length);
            return v.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    static byte[] unhex(String h) {
        String s = h.trim();
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    /** Minimal JSON: objects, arrays, strings, numbers, booleans, null (no org.json on a plain JVM). */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (!(v instanceof Map) || p.i != p.s.length()) throw new IllegalArgumentException("not a JSON object");
            return (Map<String, Object>) v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char next() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') { i++; return m; }
                while (true) {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    if (next() == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (next() == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
            if (num.matches("-?\\d+")) {
                try { return Long.parseLong(num); } catch (NumberFormatException ignored) { }
            }
            return Double.parseDouble(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e); // " \ /
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) { sb.append("null"); return; }
            if (v instanceof Boolean || v instanceof Number) { sb.append(v); return; }
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
                return;
            }
            if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
                return;
            }
            String str = v.toString();
            sb.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
