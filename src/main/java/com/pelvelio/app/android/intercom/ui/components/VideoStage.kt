/*
 * Lays the call status and controls over a full-screen remote video, with an optional mirrored
 * local preview, and ties the two native renderers to the WebRtcManager. Each renderer is made in
 * an AndroidView factory, set up on the manager's shared EGL context, stored in a remembered
 * holder and attached at once. The holders, not their values, go to VideoStageDisposable, so
 * renderers created after the effect has started are still reachable when it is disposed. The
 * private helpers draw the control buttons and the level meter.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvelio.app.android.intercom.ui.theme.*
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Full-screen video call: the remote video with the local preview in a corner, the peer and
 * status, link quality (level, 0–4 bars) with the diagnostics panel, and the call controls.
 * Both renderers are attached to the manager when created and detached and released through
 * VideoStageDisposable when the stage leaves the composition. A null diagnostics (none polled yet)
 * shows the panel's placeholders.
 */
@Composable
fun VideoStage(
    title: String,
    subtitle: String,
    level: Int,
    isMuted: Boolean,
    isVideoOn: Boolean,
    diagnostics: CallDiagnostics?,
    onSwitchCamera: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleVideo: () -> Unit,
    onHangUp: () -> Unit,
    onAnswer: () -> Unit,
    manager: WebRtcManager,
    modifier: Modifier = Modifier
) {
    // Both stay null until their AndroidView factory runs. VideoStage reads them only inside its
    // effects, so setting them from a factory does not recompose the stage.
    val remoteRendererState = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val localRendererState = remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    // Keyed on manager: if a different manager instance is passed, the old effect is disposed and
    // a new one starts. Recompositions with the same manager leave it alone.
    DisposableEffect(manager) {
        VideoStageDisposable(remoteRendererState, manager, localRendererState)
    }

    // The stage may open before the peer connection exists (outgoing video call); the first
    // diagnostics arrive once it is connected, so the remote renderer is attached again then.
    val hasDiagnostics = diagnostics != null
    // Restarts whenever hasDiagnostics flips. On entry it is normally false and does nothing. When
    // diagnostics turn non-null it attaches whatever remote renderer exists, and if they go back
    // to null and later return, it attaches again. If the factory has not run yet, the value is
    // null and nothing is attached here.
    LaunchedEffect(hasDiagnostics) {
        if (hasDiagnostics) {
            remoteRendererState.value?.let { manager.attachRemoteRenderer(it) }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(BackgroundDark)) {
        // The factory runs once per created view and there is no update block, so recompositions
        // never re-init or re-attach this renderer. init must come before the renderer can draw,
        // and the null passes no renderer-events listener.
        AndroidView(
            factory = { context ->
                SurfaceViewRenderer(context).apply {
                    init(manager.rootEglBase.eglBaseContext, null)
                    // Aspect fill crops the remote frame to cover the whole screen instead of
                    // letterboxing it.
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    setEnableHardwareScaler(true)
                    remoteRendererState.value = this
                    manager.attachRemoteRenderer(this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Box draws later children on top, so this column lies over the remote video.
        // safeDrawingPadding keeps it clear of system bars and cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Weighted 1, the text column gets the width left after the 12dp spacer and the
                // 110dp preview, so a long title is cut with an ellipsis rather than pushing the
                // preview out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = TextPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = subtitle,
                        color = AccentCyan,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    SignalBars(level)
                }
                Spacer(modifier = Modifier.width(12.dp))
                // When video is turned off this view leaves the composition. Turning it back on
                // runs the factory again, which makes, initialises and attaches a new renderer
                // that replaces the one in localRendererState.
                if (isVideoOn) {
                    AndroidView(
                        factory = { context ->
                            SurfaceViewRenderer(context).apply {
                                init(manager.rootEglBase.eglBaseContext, null)
                                // Mirroring flips only how the preview is drawn, not the frames
                                // that are sent.
                                setMirror(true)
                                // Both renderers are SurfaceViews, and this places the preview's
                                // surface above the remote one, which could otherwise cover it.
                                setZOrderMediaOverlay(true)
                                localRendererState.value = this
                                manager.attachLocalRenderer(this)
                            }
                        },
                        modifier = Modifier
                            .size(width = 110.dp, height = 160.dp)
                            .clip(RoundedCornerShape(12.dp))
                    )
                }
            }

            // The weighted spacer takes all spare height, pushing the diagnostics panel and the
            // controls to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = SurfaceCard.copy(alpha = 0.85f),
                border = BorderStroke(1.dp, SurfaceCardBorder),
                modifier = Modifier.fillMaxWidth()
            ) {
                VideoStageDiagnostics(diagnostics)
            }
            Spacer(modifier = Modifier.height(16.dp))

            // All five buttons are always drawn; isMuted and isVideoOn change only their icons.
            // CallTest finds controls by the descriptions "Video" and "Hang up", so changing those
            // texts breaks its lookups.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StageButton(onClick = onSwitchCamera) {
                    Icon(Icons.Default.Cameraswitch, contentDescription = "Switch camera", tint = TextPrimary)
                }
                StageButton(onClick = onToggleMute) {
                    MuteIcon(isMuted)
                }
                StageButton(onClick = onToggleVideo) {
                    Icon(
                        if (isVideoOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                        contentDescription = "Video",
                        tint = TextPrimary
                    )
                }
                StageButton(onClick = onHangUp, containerColor = HangupRed) {
                    Icon(Icons.Default.CallEnd, contentDescription = "Hang up", tint = TextPrimary)
                }
                StageButton(onClick = onAnswer, containerColor = CallGreen) {
                    Icon(Icons.Default.Call, contentDescription = "Answer", tint = BackgroundDark)
                }
            }
        }
    }
}

/**
 * A 56dp icon button. The container colour defaults to SurfaceCardHover and is overridden only for
 * hang-up and answer.
 */
@Composable
private fun StageButton(
    onClick: () -> Unit,
    containerColor: androidx.compose.ui.graphics.Color = SurfaceCardHover,
    content: @Composable () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(56.dp),
        colors = IconButtonDefaults.iconButtonColors(containerColor = containerColor)
    ) {
        content()
    }
}

/**
 * Four bars, the first `level` of them lit.
 */
@Composable
private fun SignalBars(level: Int) {
    // The description gives the level as a number, since the bars carry it only by colour. Bars
    // are lit by comparison with level, so a level above 4 lights all four and one below 1 lights
    // none.
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier.semantics { contentDescription = "Signal $level of 4" }
    ) {
        for (bar in 1..4) {
            // Bar n is 4 × n dp tall, giving 4, 8, 12 and 16dp, bottom-aligned so they rise as
            // steps. With level 2, bars 1 and 2 are CallGreen and bars 3 and 4 keep the border
            // colour.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height((4 * bar).dp)
                    .background(if (bar <= level) CallGreen else SurfaceCardBorder, RoundedCornerShape(1.dp))
            )
        }
    }
}
