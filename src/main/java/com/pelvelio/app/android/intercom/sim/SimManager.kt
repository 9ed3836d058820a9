/*
 * Keeps one active SIM profile in memory and persists it in two places: a SharedPreferences store,
 * and copies of a SimCrypto-wrapped payload written into up to three "PelveLio" directories.
 * Construction reads the preferences first and scans the directory copies only when the
 * preferences yield no profile, so a profile can outlive lost preferences. Each profile the class
 * accepts, whether provisioned over HTTP, imported, or restored from a directory copy, goes
 * through saveSim, which updates memory, preferences and the directory copies together. Imported
 * and restored profiles must first pass validateSim, which checks the stored public key against
 * the private key.
 */
package com.pelvelio.app.android.intercom.sim

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.pelvelio.app.android.intercom.crypto.SimCrypto
import com.pelvelio.app.android.intercom.model.SimProfile
import com.pelvelio.app.android.intercom.signaling.ResilientDns

import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class SimManager(private val context: Context) {
    private val TAG = "SimManager"
    private val PREFS_FILE = "pelvelio_secure_sim_prefs"
    private val KEY_ACTIVE_SIM = "encrypted_active_sim_json"

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ResilientDns)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * If building the master key or the encrypted store throws, the same file name is opened as
     * ordinary private SharedPreferences, so the rest of the class works against either store
     * unchanged.
     */
    private val securePrefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.e(TAG, "Fallback to standard secure store: ${e.message}")
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    }

    /**
     * Set only by saveSim or by the direct assignment in loadSavedSim; null means no profile has
     * been loaded or provisioned.
     */
    var activeSim: SimProfile? = null
        private set

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block must stay below
     * securePrefs; placed above it, loadSavedSim would read a field that is not yet set.
     */
    init {
        loadSavedSim()
    }

    /**
     * A stored string that is blank or that SimProfile.fromJson rejects falls through to the file
     * scan. A profile read from preferences skips validateSim but is rewritten to the directory
     * copies, so those follow the current profile.
     */
    private fun loadSavedSim() {
        val saved = securePrefs.getString(KEY_ACTIVE_SIM, null)
        if (!saved.isNullOrBlank()) {
            val profile = SimProfile.fromJson(saved)
            if (profile != null) {
                activeSim = profile
                saveToDocumentsBackup(profile)
                return
            }
        }
        
        // If not found in SharedPreferences, look in the file backups
        val persistentSim = restoreFromDocumentsBackup()
        if (persistentSim != null) {
            Log.d(TAG, "Restored SIM profile from persistent device storage after reinstall!")
            // Going through saveSim puts the restored profile back into preferences, so the next
            // launch takes the early return above.
            saveSim(persistentSim)
        }
    }

    fun saveSim(sim: SimProfile) {
        activeSim = sim
        securePrefs.edit().putString(KEY_ACTIVE_SIM, sim.toJson()).apply()
        saveToDocumentsBackup(sim)
    }

    /**
     * Returns the cached profile without any network call; the server is contacted only while
     * activeSim is null.
     */
    suspend fun getOrProvisionSim(serverBaseUrl: String): SimProfile? {
        return withContext(Dispatchers.IO) {
            activeSim ?: provisionNewDedicatedSim(serverBaseUrl)
        }
    }

    suspend fun provisionNewDedicatedSim(serverBaseUrl: String): SimProfile? {
        return withContext(Dispatchers.IO) {
            val endpoint = serverBaseUrl.removeSuffix("/") + "/get_new_sim"
            try {
                val req = Request.Builder().url(endpoint).get().build()
                val resp = httpClient.newCall(req).execute()
                // Expects a body like {"success": true, "sim": {...}}. A non-2xx status, a missing
                // body, another shape, an unparsable profile or any exception all return null and
                // leave activeSim unchanged.
                if (resp.isSuccessful) {
                    val body = resp.body ?: return@withContext null
                    val root = JSONObject(body.string())
                    if (root.optBoolean("success", false) && root.has("sim")) {
                        val simJson = root.getJSONObject("sim").toString()
                        val sim = SimProfile.fromJson(simJson)
                        if (sim != null) {
                            saveSim(sim)
                            return@withContext sim
                        }
                    }
                } else {
                    Log.e(TAG, "Provisioning HTTP error: ${resp.code}")
                    resp.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Provisioning error from server: ${e.message}")
            }
            return@withContext null
        }
    }

    /**
     * Returns null when no profile is active; otherwise the signing is done by SimCrypto using the
     * stored private key hex.
     */
    fun signChallenge(nonce: String, timestamp: Long): String? {
        val sim = activeSim ?: return null
        return SimCrypto.signChallenge(sim.crypto.privateKeyHex, nonce, timestamp)
    }

    /**
     * The directory copies can only be read back where Settings.Secure.ANDROID_ID returns the same
     * value as when they were written. The constant seed is used only when that lookup returns
     * null.
     */
    private fun getDeviceBackupSecret(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "PelveLioSecureBackupSeed"
        return "SP_IDENTITY_VAULT_$androidId"
    }

    /**
     * Accepts either a wrapped object carrying "encrypted": true, which is decrypted with the
     * device secret, or plain profile JSON such as exportSimToUri writes. A JSON object whose
     * "encrypted" flag is false or absent is parsed whole by fromJson. Any exception, including a
     * failed decryption, yields null.
     */
    private fun parseSimPayload(content: String): SimProfile? {
        return try {
            val trimmed = content.trim()
            if (trimmed.startsWith("{")) {
                val json = JSONObject(trimmed)
                if (json.optBoolean("encrypted", false)) {
                    val decrypted = SimCrypto.decryptAesGcm(json, getDeviceBackupSecret())
                    return SimProfile.fromJson(decrypted)
                }
            }
            SimProfile.fromJson(trimmed)
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing SIM payload: ${e.message}")
            null
        }
    }

    /**
     * The order matters because restoreFromDocumentsBackup returns the first valid profile in this
     * order. A failure in the first two entries only skips that entry, so the internal filesDir
     * entry is always present. When getExternalFilesDir returns null, entry two names the same
     * folder as entry three.
     */
    private fun getCandidateDirectories(): List<File> {
        val dirs = mutableListOf<File>()
        // 1. Public Documents directory
        try {
            @Suppress("DEPRECATION")
            val publicDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PelveLio")
            dirs.add(publicDir)
        } catch (e: Exception) {}
        // 2. Scoped app private files dir
        try {
            dirs.add(File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir, "PelveLio"))
        } catch (e: Exception) {}
        // 3. Internal private dir
        dirs.add(File(context.filesDir, "PelveLio"))
        return dirs
    }

    /**
     * Each writable directory gets the same bytes under two names, and an error in one directory
     * does not stop the others. For example, fullNumber "" with userNumber "1234" gives
     * PelveLio_SIM_1234.sim.
     */
    private fun saveToDocumentsBackup(sim: SimProfile) {
        val encryptedPayload = SimCrypto.encryptAesGcm(sim.toJson(), getDeviceBackupSecret()).toString(2)
        val num = sim.identity.fullNumber.ifEmpty { sim.identity.userNumber }
        val bytes = encryptedPayload.toByteArray(Charsets.UTF_8)

        for (dir in getCandidateDirectories()) {
            try {
                if (!dir.exists()) dir.mkdirs()
                if (dir.canWrite()) {
                    // 1. Write generalized filename
                    val generalFile = File(dir, "pelvelio_identity.sim")
                    generalFile.outputStream().use { it.write(bytes) }
                    
                    // 2. Write filename containing the SIM number
                    val descriptiveFile = File(dir, "PelveLio_SIM_$num.sim")
                    descriptiveFile.outputStream().use { it.write(bytes) }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Directory ${dir.absolutePath} not writable: ${e.message}")
            }
        }
    }

    /**
     * In each directory the fixed-name file is tried first, then every .sim file in listing order,
     * which repeats the fixed-name file. An exception on one file abandons the rest of that
     * directory and moves on to the next one.
     */
    private fun restoreFromDocumentsBackup(): SimProfile? {
        for (dir in getCandidateDirectories()) {
            try {
                if (!dir.exists()) continue
                
                // Check generalized filename first
                val primaryFile = File(dir, "pelvelio_identity.sim")
                if (primaryFile.exists() && primaryFile.length() > 0) {
                    val content = primaryFile.readText(Charsets.UTF_8)
                    val sim = parseSimPayload(content)
                    if (sim != null && validateSim(sim)) return sim
                }
                
                // List all .sim files and check them
                val files = dir.listFiles { _, name -> name.endsWith(".sim") }
                if (files != null) {
                    for (f in files) {
                        val content = f.readText(Charsets.UTF_8)
                        val sim = parseSimPayload(content)
                        if (sim != null && validateSim(sim)) return sim
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Error checking directory ${dir.absolutePath}: ${e.message}")
            }
        }
        return null
    }

    /**
     * Writes the plain profile JSON, not the wrapped form that the directory copies use. Returns
     * false when no profile is active or when writing throws.
     */
    fun exportSimToUri(uri: Uri): Boolean {
        val sim = activeSim ?: return false
        return try {
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(sim.toJson().toByteArray(Charsets.UTF_8))
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed exporting SIM to URI", e)
            false
        }
    }

    /**
     * Returns false when the resolver gives no stream; otherwise the whole content is read and
     * handed to importSimJson.
     */
    fun importSimFromUri(uri: Uri): Boolean {
        return try {
            val jsonContent = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                InputStreamReader(inputStream, Charsets.UTF_8).readText()
            } ?: return false
            importSimJson(jsonContent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed importing SIM from URI", e)
            false
        }
    }

    /**
     * Takes both plain and wrapped payloads. A wrapped one decrypts only under the same device
     * secret it was written with. A failed parse or validation leaves the current profile
     * untouched.
     */
    fun importSimJson(jsonContent: String): Boolean {
        val parsed = parseSimPayload(jsonContent) ?: return false
        if (validateSim(parsed)) {
            saveSim(parsed)
            return true
        }
        return false
    }

    /**
     * A blank private key is rejected before any derivation. The comparison ignores case, so a
     * derived "ab12" matches a stored "AB12".
     */
    private fun validateSim(sim: SimProfile): Boolean {
        if (sim.crypto.privateKeyHex.isBlank()) return false
        val derivedPub = SimCrypto.derivePublicKeyFromSeed(sim.crypto.privateKeyHex)
        return derivedPub.equals(sim.crypto.publicKeyHex, ignoreCase = true)
    }

    /**
     * Returns the plain, unwrapped JSON, or null when no profile is active.
     */
    fun exportSimJson(): String? {
        return activeSim?.toJson()
    }
}
