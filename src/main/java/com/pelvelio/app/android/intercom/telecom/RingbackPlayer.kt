package com.pelvelio.app.android.intercom.telecom

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays a repeating ringback tone on a background coroutine. start and stop are synchronized on
 * this object, and isPlaying keeps a second start from launching another loop.
 */
object RingbackPlayer {
    private const val TAG = "RingbackPlayer"
    
    private var toneGenerator: ToneGenerator? = null
    private var ringbackJob: Job? = null
    @Volatile private var isPlaying: Boolean = false
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Synchronized
    fun start(context: Context) {
        if (isPlaying) {
            Log.d(TAG, "Ringback tone is already playing")
            return
        }
        
        isPlaying = true
        ringbackJob?.cancel()
        ringbackJob = scope.launch {
            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val stream = AudioManager.STREAM_VOICE_CALL
                
                // Raise the voice call stream volume if it is low
                try {
                    val maxVol = audioManager?.getStreamMaxVolume(stream) ?: 15
                    val curVol = audioManager?.getStreamVolume(stream) ?: 8
                    // With a max of 15, a volume below 6 (15 * 0.4) is raised to 11 (15 * 0.75,
                    // truncated). If AudioManager is null, nothing is changed.
                    if (curVol < maxVol * 0.4) {
                        audioManager?.setStreamVolume(stream, (maxVol * 0.75).toInt(), 0)
                    }
                } catch (e: Exception) {
                    // Ignore
                }

                try {
                    // 85 is the ToneGenerator volume on its 0..100 scale. If both constructors
                    // fail, toneGenerator stays null and the loop runs silently until stopped.
                    toneGenerator = ToneGenerator(stream, 85)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to create ToneGenerator on STREAM_VOICE_CALL, falling back to STREAM_MUSIC", e)
                    try {
                        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 85)
                    } catch (ex: Exception) {
                        toneGenerator = null
                    }
                }

                Log.d(TAG, "Started supervisory ringback tone playback (stream=$stream)")

                // startTone returns at once, so the 4 s delay counts from the tone's start. That
                // gives 1.8 s of tone and about 2.2 s of silence. Either stop() or cancellation
                // ends the loop.
                while (isActive && isPlaying) {
                    try {
                        // Play the supervisory ringtone for 1800ms
                        toneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1800)
                    } catch (e: Exception) {
                        Log.w(TAG, "ToneGenerator.startTone error: ${e.message}")
                    }
                    // Pause 4 seconds before repeating the tone
                    delay(4000)
                }
            } catch (e: CancellationException) {
                // Graceful cancellation
            } catch (e: Exception) {
                Log.e(TAG, "Error in ringback playback", e)
            } finally {
                // Releases the generator whether the loop ends normally, by cancellation or by
                // error, unless a newer start() owns it by now.
                synchronized(this@RingbackPlayer) {
                    if (ringbackJob == null || ringbackJob === coroutineContext[Job]) cleanup()
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Repeated calls with nothing playing or held do nothing.
        if (!isPlaying && toneGenerator == null && ringbackJob == null) return
        Log.d(TAG, "Stopping supervisory ringback tone")
        isPlaying = false
        ringbackJob?.cancel()
        ringbackJob = null
        cleanup()
    }

    /**
     * Runs from both stop() and the coroutine's finally block, so it can run twice. Nulling the
     * generator makes the second run a no-op. A stopped loop's finally skips it once a new start()
     * has begun.
     */
    private fun cleanup() {
        try {
            toneGenerator?.stopTone()
            toneGenerator?.release()
        } catch (e: Exception) {
            // Ignore
        }
        toneGenerator = null
        isPlaying = false
    }
}
