package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.Composer

import com.pelvelio.app.android.intercom.model.SimProfile

/**
 * Wraps settingsDialogContent as a (Composer, Int) function so it can be handed over as composable
 * content. Every captured value is forwarded unchanged and in the same order.
 */
class SettingsDialogLambda(
    val current: SimProfile,
    val profile: String,
    val settingsDialog1: () -> Unit,
    val settingsDialog2: () -> Unit,
    val settingsDialog3: () -> Unit,
    val settingsDialog4: () -> Unit,
    val settingsDialog5: () -> Unit,
    val settingsDialog6: () -> Unit,
    val settingsDialog7: () -> Unit,
    val settingsDialog8: () -> Unit,
    val settingsDialog9: () -> Unit,
    val settingsDialog10: () -> Unit,
    val settingsDialog11: () -> Unit,
    val settingsDialog12: () -> Unit,
    val i: Int,
    val i1: Int,
) : (Composer, Int) -> Unit {
    /**
     * p1 carries the caller's change flags. It is passed on together with the composer as the last
     * two arguments.
     */
    override fun invoke(composer: Composer, p1: Int) {
        settingsDialogContent(current, profile, settingsDialog1, settingsDialog2, settingsDialog3, settingsDialog4, settingsDialog5, settingsDialog6, settingsDialog7, settingsDialog8, settingsDialog9, settingsDialog10, settingsDialog11, settingsDialog12, i, i1, composer, p1)
    }
}
