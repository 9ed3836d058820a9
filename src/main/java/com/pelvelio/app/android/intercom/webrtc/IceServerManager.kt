/*
 * Supplies the STUN and TURN servers a peer connection uses for NAT traversal, and keeps one
 * shared cached list. getIceServers returns that list while more than an hour of it remains.
 * Otherwise it caches freshly built defaults for 24 hours and starts a thread that asks the HTTP
 * API for servers. A usable API answer replaces the cache, so later calls get it. Default TURN
 * entries exist only when a secret is configured.
 */
package com.pelvelio.app.android.intercom.webrtc

import android.util.Base64
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * Manager to provide default STUN and TURN servers for NAT Traversal.
 */
object IceServerManager {
    private const val TAG = "IceServerManager"
    // The secret that signs TURN credentials is not shipped in the app: it comes from a setting,
    // and without one the defaults are STUN only, and TURN credentials come from the API.
    private val TURN_SECRET: String? = System.getProperty("pelvelio.turnSecret")
    private const val TURN_IP = "203.0.113.10"
    private const val TURN_HOST = "turn.intercom-relay.example"
    private const val TURN_PORT = 3478

    // Credential caching
    @Volatile private var cachedIceServers: List<PeerConnection.IceServer>? = null
    @Volatile private var cachedExpiry: Long = 0

    // API Client
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the ICE servers synchronously from cache or fallback,
     * and refreshes them from the API in the background.
     */
    fun getIceServers(peerId: String): List<PeerConnection.IceServer> {
        // Seconds, to match cachedExpiry; the cache is not keyed by peerId.
        val now = System.currentTimeMillis() / 1000
        
        // Return existing cached ICE servers if valid for at least 1 hour
        cachedIceServers?.let { cached ->
            if (cachedExpiry > now + 3600) {
                // Reused only with more than an hour left: a 24-hour entry stored at now = 1000
                // has expiry 87400 and is returned until now reaches 83800, after which defaults
                // are rebuilt.
                return cached
            }
        }

        // Generate default ICE servers
        val defaultServers = generateDefaultIceServers(peerId)
        cachedIceServers = defaultServers
        // The same 24 hours as the default ttlSeconds, so the cache lapses about when the TURN
        // usernames generated above stop being valid.
        cachedExpiry = now + (24 * 3600) // 24 hours expiry

        // Background fetch to update the cache from the API
        Thread {
            // The fetch blocks on the network, so it runs off the calling thread; its result is
            // not returned here but lands in the cache for the next call.
            try {
                fetchDynamicIceServers(peerId)
            } catch (ignored: Exception) {}
        }.start()

        return defaultServers
    }

    /**
     * Blocking request that returns the parsed list and replaces the cache. It returns null and
     * leaves the cache as it was on an HTTP error, empty body, missing or empty iceServers array,
     * no usable entries, or any exception.
     */
    fun fetchDynamicIceServers(peerId: String): List<PeerConnection.IceServer>? {
        try {
            // The peer id is URL-encoded, so a value like "a b&c" becomes "a+b%26c" in the query.
            val apiUrl = "https://api.intercom-relay.example/api/ice-servers?peerId=" +
                URLEncoder.encode(peerId, "UTF-8")
            val request = Request.Builder()
                .url(apiUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyString = response.body?.string() ?: return null
                if (bodyString.isNotBlank()) {
                    // Malformed JSON throws here and ends in the catch below with a null result.
                    val json = JSONObject(bodyString)
                    val array = json.optJSONArray("iceServers")
                    if (array != null && array.length() > 0) {
                        val parsed = parseIceServers(array)
                        if (parsed.isNotEmpty()) {
                            cachedIceServers = parsed
                            cachedExpiry = (System.currentTimeMillis() / 1000) + 24 * 3600
                            Log.d(TAG, "Fetched ${parsed.size} dynamic ICE servers from server for $peerId")
                            return parsed
                        }
                    }
                }
            } else response.close()
        } catch (e: Exception) {
            Log.w(TAG, "Could not fetch dynamic ICE servers from API, using robust local TURN: ${e.message}")
        }
        return null
    }

    /**
     * Turns each object's "urls" (a single string or an array) into one IceServer per non-blank
     * URL, all sharing that object's username and credential.
     */
    private fun parseIceServers(array: JSONArray): List<PeerConnection.IceServer> {
        val list = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // optString yields an empty string when the key is missing, so absent credentials fall
            // through the blank check below.
            val username = obj.optString("username")
            val credential = obj.optString("credential")
            val urls = mutableListOf<String>()
            val urlsObj = obj.opt("urls")
            if (urlsObj is JSONArray) {
                for (j in 0 until urlsObj.length()) {
                    val u = urlsObj.optString(j)
                    if (u.isNotBlank()) urls.add(u)
                }
            } else if (urlsObj is String && urlsObj.isNotBlank()) {
                urls.add(urlsObj)
            }

            for (url in urls) {
                val builder = PeerConnection.IceServer.builder(url)
                // Credentials are attached only when both are present; a lone username is dropped.
                if (username.isNotBlank() && credential.isNotBlank()) {
                    builder.setUsername(username)
                    builder.setPassword(credential)
                }
                list.add(builder.createIceServer())
            }
        }

        // If any TURN server is present, add UDP and TCP relays on the fixed IP
        // using the first credentials found
        val hasTurn = list.any { it.urls.any { u -> u.startsWith("turn:") } }
        // Only the plain "turn:" prefix counts. The extra UDP and TCP relays on TURN_IP reuse the
        // first entry with both credentials, and none are added when no entry has credentials.
        if (hasTurn) {
            val turnServer = list.firstOrNull { it.username.isNotBlank() && it.password.isNotBlank() }
            turnServer?.let {
                list.add(
                    PeerConnection.IceServer.builder("turn:${TURN_IP}:${TURN_PORT}?transport=udp")
                        .setUsername(it.username).setPassword(it.password).createIceServer()
                )
                list.add(
                    PeerConnection.IceServer.builder("turn:${TURN_IP}:${TURN_PORT}?transport=tcp")
                        .setUsername(it.username).setPassword(it.password).createIceServer()
                )
            }
        }
        return list
    }

    /**
     * Generates default STUN and TURN configurations
     * with Coturn HMAC-SHA1 authentication parameters.
     */
    fun generateDefaultIceServers(
        peerId: String,
        ttlSeconds: Long = 86400L
    ): List<PeerConnection.IceServer> {
        // Username follows the time-limited scheme expiry:peerId. With now = 1000 and the default
        // ttl it is "87400:door1" for peer door1, and the password is the Base64 HMAC-SHA1 of that
        // string under the secret.
        val now = System.currentTimeMillis() / 1000
        val expiry = now + ttlSeconds
        val username = "$expiry:$peerId"
        // Null when no secret is configured, which makes the method return just the three STUN
        // entries.
        val password = TURN_SECRET?.let { calculateHmacSha1(username, it) }

        val servers = mutableListOf<PeerConnection.IceServer>()

        // 1. Add STUN servers
        servers.add(
            PeerConnection.IceServer.builder("stun:$TURN_HOST:$TURN_PORT")
                .createIceServer()
        )
        servers.add(
            PeerConnection.IceServer.builder("stun:$TURN_IP:$TURN_PORT")
                .createIceServer()
        )
        servers.add(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                .createIceServer()
        )

        // 2. Add authenticated TURN servers with HMAC-SHA1 credentials, when a secret is set
        if (password == null) return servers
        // UDP domain relay
        servers.add(
            PeerConnection.IceServer.builder("turn:$TURN_HOST:$TURN_PORT?transport=udp")
                .setUsername(username)
                .setPassword(password)
                .createIceServer()
        )
        // UDP IP relay
        servers.add(
            PeerConnection.IceServer.builder("turn:$TURN_IP:$TURN_PORT?transport=udp")
                .setUsername(username)
                .setPassword(password)
                .createIceServer()
        )
        // TCP domain relay
        servers.add(
            PeerConnection.IceServer.builder("turn:$TURN_HOST:$TURN_PORT?transport=tcp")
                .setUsername(username)
                .setPassword(password)
                .createIceServer()
        )
        // TCP IP relay
        servers.add(
            PeerConnection.IceServer.builder("turn:$TURN_IP:$TURN_PORT?transport=tcp")
                .setUsername(username)
                .setPassword(password)
                .createIceServer()
        )

        // Reached only with a secret, so the count logged here is seven: three STUN plus four
        // TURN.
        Log.d(TAG, "Configured ${servers.size} ICE servers (STUN + authenticated TURN UDP/TCP) for $peerId")
        return servers
    }

    /**
     * Returns the Base64 form of the 20-byte HMAC-SHA1, 28 characters without line breaks, or an
     * empty string if the MAC cannot be computed.
     */
    private fun calculateHmacSha1(data: String, key: String): String {
        return try {
            val signingKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1")
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(signingKey)
            val rawHmac = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(rawHmac, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "HMAC-SHA1 calculation failed", e)
            ""
        }
    }
}
