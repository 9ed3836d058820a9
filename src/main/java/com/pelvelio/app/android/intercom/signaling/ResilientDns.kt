package com.pelvelio.app.android.intercom.signaling

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns

/**
 * Resilient DNS override for the app's own domains.
 * Wraps SYSTEM resolution with a fast timeout, and falls back to hardcoded static IPs
 * (and IPv6 NAT64 proxies if needed) when the system DNS resolver is unresponsive.
 */
object ResilientDns : Dns {

    private const val TAG = "ResilientDns"

    // Static fallback IPs for the app's own hosts
    private val STATIC_HOSTS: Map<String, String> = mapOf(
        "intercom4.service.example" to "203.0.113.10",
        "intercom.service.example" to "203.0.113.10",
        "turn.service.example" to "203.0.113.10",
        "phone.service.example" to "203.0.113.10"
    )

    private val executor = Executors.newCachedThreadPool { r ->
        Thread(r, "ResilientDns-Worker").apply { isDaemon = true }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val lowerHost = hostname.lowercase()
        val staticIp = STATIC_HOSTS[lowerHost]

        // If hostname is one of our static domains, try system DNS with a tight timeout (e.g. 3.5s)
        if (staticIp != null) {
            val future = executor.submit<List<InetAddress>> {
                try {
                    Dns.SYSTEM.lookup(hostname)
                } catch (e: Exception) {
                    emptyList()
                }
            }

            try {
                // Wait max 3.5 seconds for system DNS
                val result = future.get(3500, TimeUnit.MILLISECONDS)
                if (!result.isNullOrEmpty()) {
                    return result
                }
            } catch (e: Exception) {
                Log.w(TAG, "System DNS timeout/error for $hostname (${e.message}), using static fallback $staticIp")
            } finally {
                future.cancel(true)
            }

            return createFallbackAddresses(hostname, staticIp)
        }

        // Not a static domain, use normal resolution
        return try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: Exception) {
            throw UnknownHostException("Unable to resolve host $hostname: ${e.message}")
        }
    }

    /**
     * Constructs a list containing an IPv4 address and a synthesized IPv6 NAT64 address
     */
    private fun createFallbackAddresses(hostname: String, ipv4Str: String): List<InetAddress> {
        val list = mutableListOf<InetAddress>()
        try {
            // 1. Get IPv4 address
            val v4Addr = InetAddress.getByName(ipv4Str)
            val v4Bytes = v4Addr.address
            list.add(InetAddress.getByAddress(hostname, v4Bytes))

            // 2. Synthesize NAT64 IPv6 address: 64:ff9b::<IPv4>
            if (v4Bytes.size == 4) {
                val v6Bytes = ByteArray(16)
                v6Bytes[0] = 0x00
                v6Bytes[1] = 0x64
                v6Bytes[2] = 0xFF.toByte()
                v6Bytes[3] = 0x9B.toByte()
                // bytes 4-11 are 0 (remaining prefix bits)
                System.arraycopy(v4Bytes, 0, v6Bytes, 12, 4)
                val v6Addr = InetAddress.getByAddress(hostname, v6Bytes)
                list.add(v6Addr)
            }

            Log.i(TAG, "Resolved $hostname -> $ipv4Str (+ NAT64 IPv6) via resilient fallback")
        } catch (e: Exception) {
            Log.e(TAG, "Failed creating fallback address for $hostname -> $ipv4Str", e)
        }
        return list
    }
}
