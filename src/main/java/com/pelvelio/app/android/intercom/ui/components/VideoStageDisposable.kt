/*
 * Tears down the video stage's remote and local SurfaceViewRenderer instances when a Compose
 * DisposableEffect leaves composition, detaching each from WebRtcManager before releasing it.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import org.webrtc.SurfaceViewRenderer

class VideoStageDisposable(
    private val remoteRendererState: MutableState<SurfaceViewRenderer?>,
    private val webRtcManager: WebRtcManager,
    private val localRendererState: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    /**
     * Remote is handled first, then local; a state holding null is skipped, so a renderer that was
     * never created is neither detached nor released.
     */
    override fun dispose() {
        remoteRendererState.value?.let {
            webRtcManager.detachRemoteRenderer(it)
            it.release()
        }
        localRendererState.value?.let {
            webRtcManager.detachLocalRenderer(it)
            it.release()
        }
    }
}
