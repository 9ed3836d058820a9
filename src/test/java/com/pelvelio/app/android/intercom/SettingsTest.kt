/*
 * Exercises the settings dialog: the SIM identity it shows, SIM export, import and replacement,
 * full and per-kind backups, and the battery and auto-start buttons. Each test opens the dialog
 * after sign-in and clicks nodes scrolled into view. pick answers each document picker with a file
 * in the cache directory and returns the latest toast, so outcomes are checked by message. Imports
 * are then checked again against the view model's profile or lists.
 */
package com.pelvelio.app.android.intercom

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.signaling.ConnectionState
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings dialog (issue 9): SIM identity, SIM export/import/new, resilience card, backups. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Lowest order, so this rule wraps the others and the compose rule, with the highest order,
     * launches the activity last.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val screen = LockedScreen()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read goes through the launched activity.
     */
    private val viewModel get() = compose.activity.viewModel

    /** Also lets the managers' first loads from the database finish before a test adds data. */
    private fun openSettings() {
        viewModel.awaitSignedIn()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Settings & Backup").assertExists()
    }

    /**
     * Dialog rows can sit below the visible area, so each click scrolls its node into view first.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun clickRow(description: String) =
        compose.onNodeWithContentDescription(description).performScrollTo().performClick()

    /** Answers the picker the last click opened with this file; returns the toast shown. */
    private fun pick(file: File): String? {
        compose.activity.deliverDocument(file)
        // Read right after delivery. If the picker's handler showed no toast, this returns an
        // earlier toast or null.
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    /**
     * Without text the file is only a path for an export to write. With text it is written first,
     * as input for an import.
     */
    private fun file(name: String, text: String? = null) =
        File(context.cacheDir, name).apply { if (text != null) writeText(text) }

    @Test
    fun dialogShowsTheProvisionedSimAndCloses() {
        openSettings()
        val sim = viewModel.simProfile.value!!
        // The full number appears twice, once in the top bar and once in the dialog.
        compose.onAllNodesWithText(sim.identity.fullNumber).assertCountEquals(2) // top bar and dialog
        compose.onNodeWithText(sim.identity.userNumber).assertExists()
        // Only the first 20 characters of the public key hex are shown, followed by "...".
        compose.onNodeWithText(sim.crypto.publicKeyHex.take(20) + "...").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Settings & Backup").assertDoesNotExist()
    }

    @Test
    fun exportedSimImportsBackOverANewOneAndSignsInAsItAndForeignOrTamperedFilesAreRefused() {
        openSettings()
        val sim = viewModel.simProfile.value!!
        val exported = file("sim-out.json")
        click("Export SIM")
        assertEquals("SIM exported successfully!", pick(exported))
        // The exported file holds crypto.privateKeyHex, equal to the active profile's private key.
        assertEquals(sim.crypto.privateKeyHex, JSONObject(exported.readText()).getJSONObject("crypto").getString("privateKeyHex"))
        click("Request New SIM")
        // The wait needs AUTHENTICATED as well as a different profile, so the import below
        // replaces a signed-in SIM.
        waitFor("signed in with a new SIM") {
            viewModel.simProfile.value != sim && viewModel.connectionState.value == ConnectionState.AUTHENTICATED
        }

        click("Import SIM")
        assertEquals("SIM imported & activated!", pick(exported))
        // The import restores the whole profile, equal to the first one, not just its number.
        assertEquals(sim, viewModel.simProfile.value)
        viewModel.awaitSignedIn()
        // A peer calling the original full number shows the app signed in again as the imported
        // SIM.
        TestPeer(context).connect().call(sim.identity.fullNumber, "audio")
        waitFor("a call to the imported number reaches the app") { viewModel.incomingCallInfo.value != null }
        viewModel.rejectIncomingCall()

        click("Import SIM")
        // A JSON object without a SIM's fields is refused with the format message.
        assertEquals("Invalid SIM file format.", pick(file("not-a-sim.json", """{"contacts": []}""")))
        val tampered = JSONObject(exported.readText())
        // Only the public key is changed, and that file is refused with the same message.
        tampered.getJSONObject("crypto").put("publicKeyHex", "00".repeat(32))
        click("Import SIM")
        assertEquals("Invalid SIM file format.", pick(file("tampered-sim.json", tampered.toString())))
        // Neither refused file replaced the active profile.
        assertEquals(sim, viewModel.simProfile.value)
    }

    @Test
    fun requestNewSimChangesTheNumberAndAuthenticatesWithIt() {
        openSettings()
        val old = viewModel.simProfile.value!!.identity.fullNumber
        click("Request New SIM")
        // The new SIM arrives after the click, so it is waited for.
        waitFor("a new SIM") { viewModel.simProfile.value!!.identity.fullNumber != old }
        val new = viewModel.simProfile.value!!.identity.fullNumber
        compose.onAllNodesWithText(new).assertCountEquals(2) // top bar and dialog

        val peer = TestPeer(context).connect()
        try {
            // The app answers to the new number once it has signed in with it; until then the call fails.
            peer.call(new, "audio")
            // Polls for up to 30 seconds. Each time a call has failed, the failures are cleared
            // and the call is placed again, until one reaches the app.
            waitFor("a call to the new number reaches the app", 30_000) {
                if (peer.failures.isNotEmpty()) peer.failures.clear().also { peer.call(new, "audio") }
                viewModel.incomingCallInfo.value != null
            }
            viewModel.rejectIncomingCall()
        } finally {
            // Runs even if the wait times out, so the peer is always closed.
            peer.close()
        }
    }

    @Test
    fun exportAllThenImportAllRestoresContactsHistoryAndChats() {
        openSettings()
        viewModel.addContact("Dora", "401555")
        viewModel.contactsManager.recordCall("401555", CallType.INCOMING, "audio", 42)
        // Sender and peer are both 401555 and isMine is false, so the message is stored as
        // received.
        viewModel.chatManager.addMessage("401555", "401555", "hello there", isMine = false)
        val backup = file("full.json")
        // Export All writes contacts, call history and chats into one file.
        click("Export All")
        assertEquals("Exported all successfully!", pick(backup))

        viewModel.deleteContact(viewModel.contacts.value.single().id)
        viewModel.clearCallHistory()
        viewModel.clearAllChats()
        click("Import All")
        // One record of each kind is restored. The checks below compare the contents, including
        // the 42-second duration.
        assertEquals("Imported: 1 contacts, 1 call records, 1 messages", pick(backup))
        assertEquals("Dora", viewModel.contacts.value.single().name)
        assertEquals(42, viewModel.callHistory.value.single().durationSeconds)
        assertEquals("hello there", viewModel.messages.value.single().text)
    }

    @Test
    fun bareArraysAreImportedAsTheKindTheyLookLike() {
        openSettings()
        viewModel.addContact("Finn", "401888")
        viewModel.contactsManager.recordCall("401888", CallType.MISSED)
        viewModel.chatManager.addMessage("401888", "401888", "hi", isMine = false)
        // Each file holds a single kind, as exported by the managers themselves, not by the
        // dialog.
        val contacts = file("c.json", viewModel.contactsManager.exportContactsJson())
        val history = file("h.json", viewModel.contactsManager.exportCallHistoryJson())
        val chats = file("m.json", viewModel.chatManager.exportChatsToJson())
        viewModel.deleteContact(viewModel.contacts.value.single().id)
        viewModel.clearCallHistory()
        viewModel.clearAllChats()
        // Each row imports its own kind, and the toast names the kind it imported.
        clickRow("Import Chat Messages")
        assertEquals("Imported: 1 messages", pick(chats))
        clickRow("Import Call History")
        assertEquals("Imported: 1 call records", pick(history))
        clickRow("Import Contacts")
        assertEquals("Imported: 1 contacts", pick(contacts))
        assertEquals("Finn", viewModel.contacts.value.single().name)
        click("Import All")
        // Import All refuses an array whose entries match none of the three kinds.
        assertEquals("Import failed: Unrecognized backup format", pick(file("x.json", """[{"foo": 1}]""")))
        click("Import All")
        // The expected text comes from the same JSON parser on the same input, so the check does
        // not rely on the parser's exact wording.
        val parseError = runCatching { JSONObject("{ not json") }.exceptionOrNull()!!.localizedMessage
        assertEquals("Import failed: $parseError", pick(file("bad.json", "{ not json")))
    }

    @Test
    fun resilienceCardRequestsBatteryExemptionAndOpensAutoStartSettings() {
        openSettings()
        val activity = compose.activity
        val powerManager = shadowOf(context.getSystemService(android.os.PowerManager::class.java))
        // Set before the click, so when the app checks the exemption again it finds it granted and
        // hides the button.
        powerManager.setIgnoringBatteryOptimizations(context.packageName, true)
        click("Disable Battery Optimization")
        val request = shadowOf(activity).nextStartedActivity
        // The request names this package through a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${context.packageName}", request.dataString)
        compose.onNodeWithText("Disable Battery Optimization").assertDoesNotExist()

        click("Auto-Start Settings")
        // Auto-Start Settings opens the app's details settings screen here.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
