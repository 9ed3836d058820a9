package com.pelvelio.app.android.intercom.ui.components

import android.content.Context

import androidx.compose.foundation.BorderStrokeKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import com.pelvelio.app.android.intercom.service.PowerManagerHelper
import com.pelvelio.app.android.intercom.ui.theme.ColorKt

/**
 * Content of the settings card: four status rows, then a button row whose layout follows
 * isDozeExempt. The state holders are shared with the caller, so a write here is seen wherever
 * they are read.
 */
internal class SettingsDialogCardContent(
    private val isDozeExempt: MutableState<Boolean>,
    private val isSystem: MutableState<Boolean>,
    private val context: Context,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer, p1: Int) {
        ComposerKt.sourceInformation(composer, "C153@6885L2948:SettingsDialog.kt#djkbw2")
        // Flags masked by 17 equal 16 only when bit 0 is clear and bit 4 is set. Together with
        // composer.skipping, this skips the whole group and keeps its previous output.
        if (p1 and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1281224326, p1, -1, "com.pelvelio.app.android.intercom.ui.components.SettingsDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsDialog.kt:153)")
        }
        val modifier = PaddingKt.`padding-3ABfNKs`(Modifier.Companion, Dp.`constructor-impl`(12f))
        val p3 = 6
        ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
        val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.top, Alignment.Companion.start, composer, (p3 shr 3 and 14) or (p3 shr 3 and 112))
        val p7 = (p3 shl 3 and 112)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materializeModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Companion.constructor
        val p14 = ((p7 shl 6 and 896) or 6)
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A layout node is created only on first insertion. On recomposition the existing node is
        // reused, and only its properties below are updated.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val constructorImpl = Updater.`constructor-impl`(composer)
        Updater.`set-impl`(constructorImpl, columnMeasurePolicy, ComposeUiNode.Companion.setMeasurePolicy)
        Updater.`set-impl`(constructorImpl, currentCompositionLocalMap, ComposeUiNode.Companion.setResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.Companion.setCompositeKeyHash
        // The key hash is written to the node only when the node is new or the hash differs, so an
        // unchanged recomposition does no work here.
        if (constructorImpl.inserting || constructorImpl.rememberedValue() != compositeKeyHash) {
            constructorImpl.updateRememberedValue(compositeKeyHash)
            constructorImpl.apply(compositeKeyHash, setCompositeKeyHash)
        }
        Updater.`set-impl`(constructorImpl, materializeModifier, ComposeUiNode.Companion.setModifier)
        val p17 = (p14 shr 6 and 14)
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val columnInstance = ColumnScopeInstance.INSTANCE
        val p19 = ((p3 shr 6 and 112) or 6)
        ComposerKt.sourceInformationMarkerStart(composer, -1322082252, "C154@6954L47,155@7026L60,156@7111L203,160@7339L191,164@7555L41,165@7621L2190:SettingsDialog.kt#djkbw2")
        // 54 marks both string arguments as static. The state-dependent rows below pass 6, which
        // flags only the label as static.
        SettingsDialogKt.InfoRow("Standby FGS", "Active • START_STICKY", composer, 54)
        SettingsDialogKt.InfoRow("Keep-Alive Watchdog", "Active • 5-Min Exact Alarm", composer, 54)
        // Reading the state here subscribes this scope, so a change to isDozeExempt recomposes
        // both the rows and the button row.
        val isDozeExemptValue = isDozeExempt.value
        SettingsDialogKt.InfoRow("Battery Optimization", if (isDozeExemptValue) "Unrestricted (Immune to Sleep)" else "Optimized (OS May Sleep)", composer, 6)
        SettingsDialogKt.InfoRow("Platform Integration", if (isSystem.value) "AOSP Privileged System App" else "Standard Android App", composer, 6)
        SpacerKt.Spacer(SizeKt.`height-3ABfNKs`(Modifier.Companion, Dp.`constructor-impl`(10f)), composer, 6)
        val rowModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
        val p23 = 54
        ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        // Children are separated by 8dp, and the weight split below must leave room for that gap.
        val rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.`spacedBy-0680j_4`(Dp.`constructor-impl`(8f)), Alignment.Companion.top, composer, (p23 shr 3 and 14) or (p23 shr 3 and 112))
        val p31 = (p23 shl 3 and 112)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val compositeKeyHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap2 = composer.currentCompositionLocalMap
        val materializeModifier2 = ComposedModifierKt.materializeModifier(composer, rowModifier)
        val constructor2 = ComposeUiNode.Companion.constructor
        val p38 = ((p31 shl 6 and 896) or 6)
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor2)
        } else {
            composer.useNode()
        }
        val constructorImpl2 = Updater.`constructor-impl`(composer)
        Updater.`set-impl`(constructorImpl2, rowMeasurePolicy, ComposeUiNode.Companion.setMeasurePolicy)
        Updater.`set-impl`(constructorImpl2, currentCompositionLocalMap2, ComposeUiNode.Companion.setResolvedCompositionLocals)
        val setCompositeKeyHash2 = ComposeUiNode.Companion.setCompositeKeyHash
        if (constructorImpl2.inserting || constructorImpl2.rememberedValue() != compositeKeyHash2) {
            constructorImpl2.updateRememberedValue(compositeKeyHash2)
            constructorImpl2.apply(compositeKeyHash2, setCompositeKeyHash2)
        }
        Updater.`set-impl`(constructorImpl2, materializeModifier2, ComposeUiNode.Companion.setModifier)
        val p41 = (p38 shr 6 and 14)
        ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        val rowInstance = RowScopeInstance.INSTANCE
        val p43 = ((p23 shr 6 and 112) or 6)
        ComposerKt.sourceInformationMarkerStart(composer, 1342372246, "C185@8951L124,190@9317L48,184@8893L892:SettingsDialog.kt#djkbw2")
        // This group is opened and closed whether or not the button is emitted. That keeps the
        // slot layout aligned when the button appears or disappears.
        composer.startReplaceGroup(-1480719244)
        ComposerKt.sourceInformation(composer, "171@7938L261,177@8399L40,170@7884L950")
        // The battery-optimization button is only shown while the app is not exempt yet
        if (!isDozeExempt.value) {
            composer.startReplaceGroup(-1480716406)
            ComposerKt.sourceInformation(composer, "CC(remember):SettingsDialog.kt#9igjgp")
            // The click lambda is rebuilt only when a different context instance arrives.
            // Otherwise the remembered one is reused, which keeps the Button's onClick stable.
            val invalid = composer.changedInstance(context)
            val remembered = composer.rememberedValue()
            val onRequestExemption = if (!invalid && remembered !== Composer.Empty) {
                remembered
            } else {
                // Exemption is checked again right after the request and written back. The button
                // hides once the check reports true, and stays if it still reports false.
                val newValue: () -> Unit = {
                    PowerManagerHelper.requestIgnoreBatteryOptimizations(context)
                    isDozeExempt.value = PowerManagerHelper.isIgnoringBatteryOptimizations(context)
                }
                composer.updateRememberedValue(newValue)
                newValue
            }
            composer.endReplaceGroup()
            val buttonModifier = RowScope.`weight$default`(rowInstance, Modifier.Companion, 1.0f, false, 2, null)
            val colors = ButtonDefaults.INSTANCE
            val p84 = (ButtonDefaults.`$stable` shl 12 or 6)
            ButtonKt.Button(onRequestExemption as () -> Unit, buttonModifier, false, RoundedCornerShapeKt.`RoundedCornerShape-0680j_4`(Dp.`constructor-impl`(8f)), colors.`buttonColors-ro_MJ88`(ColorKt.getCallGreen(), 0L, 0L, 0L, composer, p84, 14), null, null, null, null, `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda-5$app_debug`(), composer, 805306368, 484)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1480684127)
        ComposerKt.sourceInformation(composer, "CC(remember):SettingsDialog.kt#9igjgp")
        val invalid2 = composer.changedInstance(context)
        val remembered2 = composer.rememberedValue()
        // This follows the same remember rule as the exemption button, keyed on the context
        // instance only.
        val onOpenAutoStart = if (!invalid2 && remembered2 !== Composer.Empty) {
            remembered2
        } else {
            val newValue: () -> Unit = {
                PowerManagerHelper.openOemAutoStartSettings(context)
            }
            composer.updateRememberedValue(newValue)
            newValue
        }
        composer.endReplaceGroup()
        // While the exemption button is shown, both buttons take weight 1 and share the row. On a
        // 300dp row each gets (300 - 8) / 2 = 146dp. When the app is exempt, this button is alone
        // and fills the width.
        val outlinedModifier = if (!isDozeExempt.value) {
            RowScope.`weight$default`(rowInstance, Modifier.Companion, 1.0f, false, 2, null)
        } else {
            SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
        }
        val shape = RoundedCornerShapeKt.`RoundedCornerShape-0680j_4`(Dp.`constructor-impl`(8f))
        val outlinedButtonColors = ButtonDefaults.INSTANCE.`outlinedButtonColors-ro_MJ88`(0L, ColorKt.getTextPrimary(), 0L, 0L, composer, (ButtonDefaults.`$stable` shl 12 or 48), 13)
        ButtonKt.OutlinedButton(onOpenAutoStart as () -> Unit, outlinedModifier, false, shape, outlinedButtonColors, null, BorderStrokeKt.`BorderStroke-cXLIe8U`(Dp.`constructor-impl`(1f), ColorKt.getSurfaceCardBorder()), null, null, `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda-6$app_debug`(), composer, 806879232, 420)
        // Every marker and node started above is closed here in reverse order: first the row
        // content and row node, then the column content and column node. The number of ends must
        // match the number of starts.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // This pairs with traceEventStart and only ends a trace that was already in progress.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
