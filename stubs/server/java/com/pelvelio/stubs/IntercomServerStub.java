// Stands in for the intercom's provisioning + signaling server (HTTP GET /get_new_sim and the
// WebSocket signaling protocol), on loopback, for tests and the start.
package com.pelvelio.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

import org.json.JSONException;
import org.json.JSONObject;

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
    /** The user number the next issued SIM gets. */
    private final AtomicInteger nextUserNumber = new AtomicInteger(1000);
    private final AtomicLong nextCallId = new AtomicLong(1);
    /** user number → public key hex, for every SIM this server issued. */
    private final Map<String, String> issuedKeys = new HashMap<>();
    /** user number → the authenticated session that currently receives its messages. */
    private final Map<String, Session> online = new HashMap<>();
    /** callId → call. */
    private final Map<String, Call> calls = new LinkedHashMap<>();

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

    /**
     * Closes the socket of the session signed in as number (user or full number) with the given
     * close code, as a server going down would; false if that number has no session.
     */
    public boolean closeSession(String number, int code, String reason) {
        Session s;
        synchronized (this) {
            s = online.remove(userOf(number));
            if (s == null) return false;
            s.user = null;
        }
        s.ws.close(code, reason);
        return true;
    }

    // ---- provisioning ----

    private String provisionSim() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        String pub = hex(new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded());
        String user = Integer.toString(nextUserNumber.getAndIncrement());
        synchronized (this) { issuedKeys.put(user, pub); }
        JSONObject identity = obj("userNumber", user, "providerId", PROVIDER_ID,
                "fullNumber", fullNumber(user), "displayName", "SP-" + user);
        JSONObject crypto = obj("privateKeyHex", hex(seed), "publicKeyHex", pub);
        return obj("success", true, "sim", obj("identity", identity, "crypto", crypto)).toString();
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

        void send(JSONObject msg) { ws.send(msg.toString()); }

        @Override public void onOpen(WebSocket webSocket, Response response) { ws = webSocket; }

        @Override public void onMessage(WebSocket webSocket, String text) {
            ws = webSocket;
            JSONObject m;
            try { m = new JSONObject(text); } catch (JSONException e) { return; }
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

        private void authInit(JSONObject m) {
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

        private void authVerify(JSONObject m) {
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

        private void invite(JSONObject m) {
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

        private void accept(JSONObject m) {
            Call c = calls.get(str(m, "callId"));
            if (c == null || c.otherThan(user) == null) return;
            sendTo(c.otherThan(user), obj("type", "call-accepted", "callId", c.id, "targetNumber", c.dialed));
        }

        private void reject(JSONObject m) {
            Call c = calls.get(str(m, "callId"));
            if (c == null || c.otherThan(user) == null) return;
            calls.remove(c.id);
            String reason = str(m, "reason");
            sendTo(c.otherThan(user), "Busy".equalsIgnoreCase(reason)
                    ? obj("type", "call-failed", "reason", reason, "callId", c.id)
                    : obj("type", "call-rejected", "callId", c.id, "reason", reason));
        }

        private void end(JSONObject m) {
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

        private void relay(JSONObject m, String raw) {
            Call c = calls.get(str(m, "callId"));
            String other = c == null ? null : c.otherThan(user);
            if (other == null) return;
            Session s = online.get(other);
            if (s != null) s.ws.send(raw);
        }

        private void sendTo(String userNumber, JSONObject msg) {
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

    private static JSONObject obj(Object... kv) {
        JSONObject m = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return m;
    }

    /** The member as text; "" when it is missing or null. */
    private static String str(JSONObject m, String key) {
        return m.isNull(key) ? "" : m.optString(key);
    }
}
