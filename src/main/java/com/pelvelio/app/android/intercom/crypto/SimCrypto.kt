/*
 * Converts between hex strings and bytes, derives Ed25519 public keys from a hex seed, signs
 * nonce:timestamp challenges, and encrypts or decrypts UTF-8 text with AES-256-GCM under a key
 * stretched from a secret by PBKDF2-HMAC-SHA256. Keys, signatures and cipher fields all travel as
 * lowercase hex, so the two hex helpers sit under every other method. decryptAesGcm undoes
 * encryptAesGcm by reading the salt, IV and ciphertext fields it writes and rebuilding the same
 * key from the secret and salt.
 */
package com.pelvelio.app.android.intercom.crypto

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object SimCrypto {
    /**
     * Each pair of hex digits becomes one byte, high nibble first: "a1" gives 0xA1. An odd-length
     * input throws when clean[i + 1] runs past the end.
     */
    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim().lowercase()
        val len = clean.length
        val out = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            out[i / 2] = ((Character.digit(clean[i], 16) shl 4) +
                    Character.digit(clean[i + 1], 16)).toByte()
            i += 2
        }
        return out
    }

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF keeps a negative byte to two digits, so -1 becomes "ff" rather
            // than a sign-extended value.
            sb.append("%02x".format(b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    fun derivePublicKeyFromSeed(privateKeySeedHex: String): String {
        val seed = hexToBytes(privateKeySeedHex)
        // The seed bytes are read from offset 0 as the raw Ed25519 private key.
        val privateKey = Ed25519PrivateKeyParameters(seed, 0)
        val publicKey = privateKey.generatePublicKey()
        return bytesToHex(publicKey.encoded)
    }

    fun signChallenge(privateKeySeedHex: String, nonce: String, timestamp: Long): String {
        val seed = hexToBytes(privateKeySeedHex)
        val privateKey = Ed25519PrivateKeyParameters(seed, 0)
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        // The verifier must rebuild this exact UTF-8 string, such as "abc:42" for nonce "abc" and
        // timestamp 42.
        val message = "$nonce:$timestamp".toByteArray(Charsets.UTF_8)
        signer.update(message, 0, message.size)
        val signature = signer.generateSignature()
        return bytesToHex(signature)
    }

    fun encryptAesGcm(plaintext: String, secret: String): JSONObject {
        // A fresh salt and IV on each call give different output for the same text and secret, and
        // keep each IV unique per derived key.
        val salt = ByteArray(16)
        val iv = ByteArray(12)
        val random = SecureRandom()
        random.nextBytes(salt)
        random.nextBytes(iv)

        // The iteration count and 256-bit length must match decryptAesGcm, or it derives a
        // different key.
        val keySpec = PBEKeySpec(secret.toCharArray(), salt, 10000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val secretKey = factory.generateSecret(keySpec)
        val aesKey = SecretKeySpec(secretKey.encoded, "AES")

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmSpec)
        // The 128-bit GCM tag is appended to the returned ciphertext.
        val cipherText = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        return JSONObject().apply {
            // decryptAesGcm never reads "version" or "encrypted".
            put("version", 1)
            put("encrypted", true)
            put("saltHex", bytesToHex(salt))
            put("ivHex", bytesToHex(iv))
            put("ciphertextHex", bytesToHex(cipherText))
        }
    }

    fun decryptAesGcm(encryptedJson: JSONObject, secret: String): String {
        val salt = hexToBytes(encryptedJson.getString("saltHex"))
        val iv = hexToBytes(encryptedJson.getString("ivHex"))
        val cipherText = hexToBytes(encryptedJson.getString("ciphertextHex"))

        val keySpec = PBEKeySpec(secret.toCharArray(), salt, 10000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val secretKey = factory.generateSecret(keySpec)
        val aesKey = SecretKeySpec(secretKey.encoded, "AES")

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmSpec)
        // A wrong secret or altered salt, IV or ciphertext fails the tag check and throws here.
        val decrypted = cipher.doFinal(cipherText)
        return String(decrypted, Charsets.UTF_8)
    }
}
