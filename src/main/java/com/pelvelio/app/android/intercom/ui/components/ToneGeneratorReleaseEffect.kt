/*
 * Releases a nullable ToneGenerator when a Compose DisposableEffect is disposed, ignoring any
 * exception thrown during release.
 */
package com.pelvelio.app.android.intercom.ui.components

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorReleaseEffect(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        try {
            // A null generator means release is skipped.
            toneGenerator?.release()
        } catch (e: Exception) {
            // Failures while releasing the tone generator are ignored
        }
    }
}
