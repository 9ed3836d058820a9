/*
 * Hosts the intercom's Compose screen and connects Android system features to MainViewModel, which
 * holds call, chat and transfer state. The camera, file-picking, permission and JSON import/export
 * launchers work the same way: callers stash a recipient, URI or export type in a field before
 * launching, and each result callback reads that field back to call the view model. Intents are
 * routed by handleIntent into view model actions such as opening a chat or starting, joining,
 * accepting or ending a call. This happens on first creation and again through onNewIntent.
 * Compose effects watch call state to toggle a proximity wake lock and the dial tone, while
 * lifecycle callbacks keep the application's foreground flag and the missing-permission list
 * current.
 */
package com.pelvelio.app.android.intercom

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.pelvelio.app.android.intercom.backup.ExportType
import com.pelvelio.app.android.intercom.ui.theme.PelveLioTheme
import java.io.File
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {

    val viewModel: MainViewModel by viewModels()
    
    /**
     * Holds the permissions from getRequiredPermissions that are not yet granted. It is recomputed
     * in onCreate, in onResume and after every permission result, and it is held as MutableState
     * so Compose code reading it recomposes when it changes.
     */
    val missingPermissions: MutableState<List<String>> = mutableStateOf<List<String>>(emptyList())
    /**
     * Stays null when the device lacks the proximity screen-off level or creation threw. Every use
     * goes through a safe call, so a null lock makes proximity handling a no-op.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    
    // Upload requests
    var pendingFileRecipient: String? = null
    /**
     * Shared by photo and video launches, so whichever camera launch came last decides the
     * recipient.
     */
    private var pendingCameraRecipient: String? = null

    /**
     * TakePicture writes into the URI prepared by launchCameraPhoto and returns only a success
     * flag, so the URI is read back from pendingPhotoUri. With no stashed recipient the open chat
     * peer is used. A null or blank recipient drops the capture without any message.
     */
    private val takePhotoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingPhotoUri
        if (success && uri != null) {
            val recipient = pendingCameraRecipient ?: viewModel.activeChatPeerNumber.value
            if (!recipient.isNullOrBlank()) {
                viewModel.sendFile(recipient, uri)
            }
        }
    }

    /**
     * Same flow as the photo callback, but it reads pendingVideoUri, which launchCameraVideo
     * fills.
     */
    private val captureVideoLauncher = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        val uri = pendingVideoUri
        if (success && uri != null) {
            val recipient = pendingCameraRecipient ?: viewModel.activeChatPeerNumber.value
            if (!recipient.isNullOrBlank()) {
                viewModel.sendFile(recipient, uri)
            }
        }
    }

    /**
     * GetContent yields null when the user backs out, and nothing is sent then. A null
     * pendingFileRecipient falls back to the open chat peer.
     */
    val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val recipient = pendingFileRecipient ?: viewModel.activeChatPeerNumber.value
            if (!recipient.isNullOrBlank()) {
                viewModel.sendFile(recipient, uri)
            }
        }
    }

    /**
     * Only a file name is made here, for example IMG_123456789.jpg inside the cache's camera_media
     * folder. The camera app writes the content through the URI. getUriForFile throws when the
     * packageName.fileprovider authority does not cover that folder, and the catch turns this into
     * a toast.
     */
    fun launchCameraPhoto(recipient: String) {
        try {
            val cameraMediaDir = File(cacheDir, "camera_media")
            cameraMediaDir.mkdirs()
            val photoFile = File(cameraMediaDir, "IMG_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
            
            // Stored before launch because the result callback receives no URI.
            pendingPhotoUri = uri
            pendingCameraRecipient = recipient
            takePhotoLauncher.launch(uri)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to launch camera photo", e)
            Toast.makeText(this, "Could not launch camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirrors launchCameraPhoto with a VID_ name, an .mp4 extension and captureVideoLauncher. It
     * overwrites the shared pendingCameraRecipient.
     */
    fun launchCameraVideo(recipient: String) {
        try {
            val cameraMediaDir = File(cacheDir, "camera_media")
            cameraMediaDir.mkdirs()
            val videoFile = File(cameraMediaDir, "VID_${System.currentTimeMillis()}.mp4")
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", videoFile)
            
            pendingVideoUri = uri
            pendingCameraRecipient = recipient
            captureVideoLauncher.launch(uri)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to launch camera video", e)
            Toast.makeText(this, "Could not launch video camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates the wake lock without acquiring it, leaving updateProximitySensor to decide when it
     * is held.
     */
    private fun initProximitySensor() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityWakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "PelveLio:ProximityWakeLock"
                )
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Proximity wake lock not supported", e)
        }
    }

    /**
     * Holds the lock only for a connected audio call on the earpiece. For example, CONNECTED with
     * speaker off and "audio" acquires it, while turning the speaker on or switching to "video"
     * releases it. The isHeld checks keep acquire and release paired, because a wake lock is
     * reference-counted by default and a second acquire would need a second release.
     */
    fun updateProximitySensor(isCallActive: Boolean, isSpeakerOn: Boolean, mediaType: String?) {
        val shouldHoldLock = isCallActive && !isSpeakerOn && mediaType == "audio"
        try {
            proximityWakeLock?.let { lock ->
                if (shouldHoldLock && !lock.isHeld) {
                    lock.acquire()
                    Log.d("MainActivity", "Proximity sensor acquired (screen off near ear)")
                } else if (!shouldHoldLock && lock.isHeld) {
                    lock.release()
                    Log.d("MainActivity", "Proximity sensor released")
                }
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Error updating proximity sensor state", e)
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only a connected video call shrinks into picture-in-picture when the user navigates
        // away. Audio calls and all other states leave the activity normally.
        if (viewModel.callState.value == AppCallState.CONNECTED && viewModel.activeMediaType.value == "video") {
            enterPipMode()
        }
    }

    /**
     * Failures are logged and swallowed, so navigating away still works if the system refuses
     * picture-in-picture.
     */
    private fun enterPipMode() {
        try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16)) // Vertical/portrait video-call friendly aspect
                .build()
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to enter Picture-in-Picture mode", e)
        }
    }

    /**
     * Releases a held lock so it cannot outlive the activity, for example when the activity is
     * destroyed mid-call.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (proximityWakeLock?.isHeld == true) {
                proximityWakeLock?.release()
            }
        } catch (_: Exception) {}
    }

    /**
     * These are the target URIs for the camera contracts, kept here because those results carry
     * only a success flag.
     */
    private var pendingPhotoUri: Uri? = null
    private var pendingVideoUri: Uri? = null

    /**
     * Set by the caller before launching exportDataLauncher. The callback reads it for the export
     * itself and for the toast label.
     */
    var pendingExportType = ExportType.ALL

    /**
     * CreateDocument lets the user choose where the JSON goes. A null URI means the picker was
     * cancelled, and nothing is written.
     */
    val exportSimLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            val success = viewModel.exportSimToUri(uri)
            Toast.makeText(
                this,
                if (success) "SIM exported successfully!" else "Failed to export SIM.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val importSimLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Only a boolean comes back, so every failure is reported as a bad file format.
            val success = viewModel.importSimFromUri(uri)
            Toast.makeText(
                this,
                if (success) "SIM imported & activated!" else "Invalid SIM file format.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val exportDataLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            val success = viewModel.exportDataToUri(uri, pendingExportType)
            // The label comes from the enum name: ALL reads "all", and a name like X_Y would read
            // "x y".
            val typeName = pendingExportType.name.lowercase().replace('_', ' ')
            Toast.makeText(
                this,
                if (success) "Exported $typeName successfully!" else "Failed to export $typeName.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val importDataLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The result carries its own message. It is shown as-is on success and prefixed on
            // failure, with a long toast to leave room for the text.
            val result = viewModel.importDataFromUri(uri)
            Toast.makeText(
                this,
                if (result.isSuccess) result.message else "Import failed: ${result.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false) // Draw behind the status/nav bars

        // Lets an incoming call show over the lock screen and wake the display. API 27 and above
        // use the activity methods, while older versions use the equivalent window flags, which
        // also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? android.app.KeyguardManager
            km?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }

        // Runs before setContent, so the lock exists before any proximity effect can call
        // updateProximitySensor.
        initProximitySensor()

        // Request all critical runtime permissions on load
        updateMissingPermissions()
        // Reads the list just filled by updateMissingPermissions, so it must come after that call.
        requestMissingPermissionsOnLoad()
        requestBatteryOptimizationExemption()
        
        // Start the passive standby notification
        com.pelvelio.app.android.intercom.service.CallForegroundService.startStandby(this)

        // A recreated activity keeps its ViewModel, whose state already holds what the intent asked
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            val callState by viewModel.callState.collectAsState()
            val isSpeakerOn by viewModel.isSpeakerOn.collectAsState()
            val activeMediaType by viewModel.activeMediaType.collectAsState()
            
            // Keyed on all three values, so the wake lock follows call connect and hang-up,
            // speaker toggles and media switches.
            androidx.compose.runtime.LaunchedEffect(callState, isSpeakerOn, activeMediaType) {
                updateProximitySensor(
                    isCallActive = callState == AppCallState.CONNECTED,
                    isSpeakerOn = isSpeakerOn,
                    mediaType = activeMediaType
                )
            }

            // Keyed on call state alone, so the tone starts once each time the state enters
            // OUTGOING_DIALING rather than on every recomposition.
            androidx.compose.runtime.LaunchedEffect(callState) {
                when (callState) {
                    AppCallState.OUTGOING_DIALING -> {
                        viewModel.playOutgoingDialTone()
                    }
                    else -> {}
                }
            }

            PelveLioTheme {
                // Passing the activity gives MainContent access to the public launchers and
                // functions above.
                MainContent(this@MainActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (application as PelveLioApplication).isAppInForeground = true
        // Refresh permission states after settings or other screens
        updateMissingPermissions()
        viewModel.onActivityResumed()
    }

    override fun onPause() {
        super.onPause()
        (application as PelveLioApplication).isAppInForeground = false
    }

    /**
     * Permissions that exist only on newer API levels are added conditionally: POST_NOTIFICATIONS
     * from API 33 and BLUETOOTH_CONNECT from API 31. On API 34 the list has four entries, while on
     * API 30 it has only RECORD_AUDIO and CAMERA.
     */
    private fun getRequiredPermissions(): List<String> {
        val list = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        return list
    }

    private fun updateMissingPermissions() {
        val required = getRequiredPermissions()
        val missing = required.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        missingPermissions.value = missing
    }

    private fun requestMissingPermissionsOnLoad() {
        val missing = missingPermissions.value
        if (missing.isNotEmpty()) {
            requestPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * Does nothing when nothing is missing. If no permission shows a rationale, the system would
     * suppress the dialog, so the app details settings screen opens instead. onResume then
     * refreshes the list when the user comes back.
     */
    fun requestOrOpenSettings() {
        val missing = missingPermissions.value
        if (missing.isEmpty()) return

        val isAnyRationale = missing.any { perm ->
            shouldShowRequestPermissionRationale(perm)
        }

        // Denied once, so the system shows the request again; the first request ran at load
        if (isAnyRationale && missing.isNotEmpty()) {
            requestPermissionLauncher.launch(missing.toTypedArray())
        } else {
            // Permissions have been permanently denied, so the request would fail at once. Go to Settings!
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (e: Exception) {
                // Fallback request
                requestPermissionLauncher.launch(missing.toTypedArray())
            }
        }
    }

    /**
     * The missing list is rebuilt from the real grant state rather than from the result map.
     * Because all() is true on an empty map, a request that returns no entries also shows the
     * toast.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        updateMissingPermissions()
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            Toast.makeText(this, "All permissions granted!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new extras.
        setIntent(intent)
        // Only API 27 and above need this again; on older versions the window flags set in
        // onCreate still apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? android.app.KeyguardManager
            km?.requestDismissKeyguard(this, null)
        }
        handleIntent(intent)
    }

    /**
     * Each extra is checked on its own in a fixed order, so one intent can trigger several
     * actions. Ending a call runs after the join and add steps, and the accept or reject action
     * runs last.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.hasExtra("EXTRA_NAV_TAB")) {
            val targetTab = intent.getIntExtra("EXTRA_NAV_TAB", 0)
            viewModel.setRequestedTab(targetTab)
        }
        val openChatPeer = intent.getStringExtra("EXTRA_CHAT_PEER")
        if (!openChatPeer.isNullOrBlank()) {
            viewModel.openChatWith(openChatPeer)
        }
        
        val sendMsgPeer = intent.getStringExtra("EXTRA_SEND_MESSAGE_PEER")
        val sendMsgText = intent.getStringExtra("EXTRA_SEND_MESSAGE_TEXT")
        if (!sendMsgPeer.isNullOrBlank() && !sendMsgText.isNullOrBlank()) {
            viewModel.sendChatMessage(sendMsgPeer, sendMsgText)
        }
        
        val isIncomingCall = intent.getBooleanExtra("EXTRA_INCOMING_CALL", false)
        val callNumber = intent.getStringExtra("EXTRA_CALL_NUMBER")
        // A number on an incoming-call intent never dials out. An outgoing call defaults to audio
        // when no media extra is given.
        if (!callNumber.isNullOrBlank() && !isIncomingCall) {
            val mediaType = intent.getStringExtra("EXTRA_CALL_MEDIA") ?: "audio"
            viewModel.startCall(callNumber, mediaType)
        }
        
        val sendFilePeer = intent.getStringExtra("EXTRA_SEND_FILE_PEER")
        val sendFilePath = intent.getStringExtra("EXTRA_SEND_FILE_PATH")
        // The path becomes a content URI through the FileProvider. If the path lies outside its
        // configured roots, getUriForFile throws and a file URI is built instead.
        if (!sendFilePeer.isNullOrBlank() && !sendFilePath.isNullOrBlank()) {
            Log.d("MainActivity", "Handling EXTRA_SEND_FILE to $sendFilePeer with path $sendFilePath")
            try {
                val file = File(sendFilePath)
                if (file.exists()) {
                    val fileUri = try {
                        FileProvider.getUriForFile(
                            this,
                            "${packageName}.fileprovider",
                            file
                        )
                    } catch (fEx: Exception) {
                        Log.w("MainActivity", "FileProvider failed, using Uri.fromFile", fEx)
                        Uri.fromFile(file)
                    }
                    Log.d("MainActivity", "Resolved fileUri: $fileUri, invoking sendFile")
                    viewModel.sendFile(sendFilePeer, fileUri)
                } else {
                    Log.w("MainActivity", "File does not exist: $sendFilePath")
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error handling send file intent", e)
            }
        }

        val joinCallNumber = intent.getStringExtra("EXTRA_JOIN_CALL_NUMBER")
        if (!joinCallNumber.isNullOrBlank()) {
            viewModel.joinExistingCall(joinCallNumber)
        }
        val addConfNumber = intent.getStringExtra("EXTRA_CONF_ADD_NUMBER")
        if (!addConfNumber.isNullOrBlank()) {
            viewModel.addParticipantToCall(addConfNumber)
        }
        val shouldEndCall = intent.getBooleanExtra("EXTRA_END_CALL", false)
        if (shouldEndCall) {
            viewModel.endCall()
        }
        
        when (intent.action) {
            "com.pelvelio.app.android.intercom.ACTION_ACCEPT_CALL" -> {
                viewModel.acceptIncomingCall()
            }
            "com.pelvelio.app.android.intercom.ACTION_REJECT_CALL" -> {
                // Reject means decline while ringing and hang up once connected. In any other
                // state the action is ignored.
                if (viewModel.callState.value == AppCallState.INCOMING) {
                    viewModel.rejectIncomingCall()
                } else if (viewModel.callState.value == AppCallState.CONNECTED) {
                    viewModel.endCall()
                }
            }
        }
    }

    /**
     * Opens the system dialog for exemption from battery optimizations whenever the app is not yet
     * exempt. Since only that check guards it, the dialog comes back on each onCreate until the
     * user allows it.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
