package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.pelvelio.app.android.intercom.webrtc.CallDiagnostics
import com.pelvelio.app.android.intercom.webrtc.WebRtcManager

// Synthetic lambda that forwards its captured arguments, plus the composer and
// change flags it is invoked with, to videoStageContent(...).
class VideoStageKtExternalSyntheticLambda7(
    val title: String,
    val subtitle: String,
    val level: Int,
    val isMuted: Boolean,
    val isVideoOn: Boolean,
    val diagnostics: CallDiagnostics,
    val onSwitchCamera: () -> Unit,
    val onToggleMute: () -> Unit,
    val onToggleVideo: () -> Unit,
    val onHangUp: () -> Unit,
    val onAnswer: () -> Unit,
    val manager: WebRtcManager,
    val modifier: Modifier,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments pass by position, so this order must match videoStageContent's parameter list
     * exactly. The casts throw ClassCastException unless the caller passes a Composer first and an
     * Int second; a null in either place also fails.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = videoStageContent(
        title, subtitle, level, isMuted, isVideoOn, diagnostics,
        onSwitchCamera, onToggleMute, onToggleVideo, onHangUp, onAnswer,
        manager, modifier, flags1, flags2, flags3,
        p1 as Composer, p2 as Int
    )
}
