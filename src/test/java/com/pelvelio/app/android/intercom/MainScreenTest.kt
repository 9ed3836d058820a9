/*
 * Drives MainActivity's main screen through Compose semantics under Robolectric and checks what it
 * shows and what reaches the view model and the database. Three rules wrap each test: the view
 * model factory rule outermost, then LockedScreen, then the compose rule, which launches the
 * activity last. Every test except the permissions one waits for sign-in first, adds its data
 * through the view model, then acts on nodes found by text, content description or role. Database
 * writes land after the screen updates, so stored rows are checked by polling with waitFor rather
 * than read once.
 */
package com.pelvelio.app.android.intercom

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.pelvelio.app.android.intercom.contacts.ContactsManager
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.contacts.model.Contact
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main screen (issue 8): dialer, contacts, recents and the permissions banner. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * JUnit sets up rules from the lowest order outward, so this rule wraps the other two and is
     * in place before the activity exists.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val screen = LockedScreen()

    /**
     * Highest order, so innermost: the activity is launched only after the factory and screen
     * rules are set up.
     */
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each read goes through the launched activity.
     */
    private val viewModel get() = compose.activity.viewModel

    /**
     * A dial key, pressed through its own click handler: the small default screen squeezes the
     * lower keypad rows to no height. The number display may show the same digit; keys come after it.
     */
    private fun key(digit: Char, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) =
        compose.onAllNodesWithText(digit.toString()).onLast().performSemanticsAction(action)

    @Test
    fun dialerEditsPastesMatchesAContactAndAddsOne() {
        viewModel.awaitSignedIn() // also lets the managers' first loads from the database finish
        // Gina's number is what the pasted clip reduces to, so the dialer has a contact to match.
        viewModel.addContact("Gina", "401234")
        // The add-contact and backspace buttons beside the number carry no text or description.
        val sideButtons = compose.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        )
        // Typing 4 then 0 gives "40", and the Call button stays disabled for it.
        key('4'); key('0')
        compose.onNodeWithContentDescription("Call").assertIsNotEnabled()
        // A long press on 0 appends "+" instead of the digit, giving "40+", after which the Call
        // button is enabled.
        key('0', SemanticsActions.OnLongClick)
        compose.onNodeWithText("40+").assertExists()
        compose.onNodeWithContentDescription("Call").assertIsEnabled()
        // The last text-less button removes the trailing character, taking "40+" back to "40".
        sideButtons.onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("40").assertExists()

        // The clip wraps the digits in a prefix, a space and a hyphen; the paste must strip them.
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("n", "tel: 401-234"))
        // A long press on the number display pastes, and the result "401234" replaces the "40"
        // shown instead of being appended to it.
        compose.onNodeWithText("40").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("401234").assertExists()
        compose.onNodeWithText("👤 Gina").assertExists()
        // While the number matches a saved contact, only one of the two text-less buttons remains.
        sideButtons.assertCountEquals(1)

        // Adding 5 gives "4012345", which matches no contact; the first text-less button then
        // opens the new-contact form with that number filled in.
        key('5')
        sideButtons.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("New contact").assertExists()
        compose.onNode(hasSetTextAction() and hasText("4012345")).assertExists()
    }

    @Test
    fun contactIsAddedSearchedEditedFavouritedAndDeletedSurvivesARestartAndMergesAPeersCopies() {
        viewModel.awaitSignedIn()
        // Bob is added directly so the search below has a contact to filter out.
        viewModel.addContact("Bob", "401235")
        compose.onNodeWithText("Contacts").performClick()
        compose.onNodeWithContentDescription("Add contact").performClick()
        compose.onNodeWithText("New contact").assertExists()
        compose.onNodeWithText("Number").performTextInput("401234")
        // Save is disabled with a number but no name, so this click adds nothing; the size check
        // confirms only Bob exists.
        compose.onNodeWithText("Save").assertIsNotEnabled().performClick()
        assertEquals(1, viewModel.contacts.value.size)
        compose.onNodeWithText("Name").performTextInput("Alice")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        compose.onNodeWithText("Alice").assertExists()

        // "ali" matches "Alice" despite the capital letter, and Bob is hidden.
        compose.onNodeWithText("Search").performTextInput("ali")
        compose.onNodeWithText("Bob").assertDoesNotExist()
        compose.onNodeWithContentDescription("Edit contact").performClick()
        compose.onNode(hasSetTextAction() and hasText("Alice")).performTextReplacement("Alicia")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithContentDescription("Favorite").performClick()
        compose.onNodeWithText("Alicia").assertExists()

        val db = viewModel.contactsManager.dbHelper
        waitFor("edit and favourite stored") { db.getAllContacts().any { it.name == "Alicia" && it.isFavorite } }
        // A second manager on the same context starts from the database, so finding the edit and
        // favourite here shows they were stored, not just held in memory.
        val reloaded = ContactsManager(context)
        waitFor("a fresh ContactsManager reads them back") {
            reloaded.contacts.value.any { it.name == "Alicia" && it.number == "401234" && it.isFavorite }
        }

        compose.onNodeWithContentDescription("Edit contact").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The "ali" search is still applied, so Bob stays hidden and the list reads as empty.
        compose.onNodeWithText("No matching contacts").assertExists()
        waitFor("deletion stored") { db.getAllContacts().map { it.name } == listOf("Bob") }

        // A peer's copies merge by last write: its new contact and its deletion of Bob reach the
        // database, while its older copy of the contact deleted here stays deleted.
        val contacts = viewModel.contactsManager
        // Alicia is taken from the manager loaded before the deletion, so this copy is an older
        // version that is not marked deleted.
        val alicia = reloaded.contacts.value.single { it.name == "Alicia" }
        val bob = contacts.contacts.value.single()
        val carol = Contact(name = "Carol", number = "401236")
        // The merge reports 2. Bob's deletion, stamped one unit past the local copy so it is
        // newer, and the new Carol are applied. The stale Alicia loses to the newer local
        // deletion.
        assertEquals(2, contacts.mergeRemoteContacts(listOf(alicia, bob.copy(isDeleted = true, updatedAt = bob.updatedAt + 1), carol)))
        assertEquals(listOf("Carol"), contacts.contacts.value.map { it.name })
        // The deleted Alicia is still returned as changed since time 0, with isDeleted set, so the
        // deletion is kept as a record instead of being removed.
        assertTrue(contacts.getDirtyContactsSince(0).any { it.id == alicia.id && it.isDeleted })
        waitFor("merge stored") { db.getAllContacts().map { it.name } == listOf("Carol") }
        val restarted = ContactsManager(context)
        waitFor("a restart reads the merge") { restarted.contacts.value.map { it.name } == listOf("Carol") }
        // After a restart the stored deletion still wins, so merging the old copy again applies
        // nothing.
        assertEquals(0, restarted.mergeRemoteContacts(listOf(alicia)))
    }

    @Test
    fun contactsExportedFromTheMenuImportBackAndRowActionsUseTheNumber() {
        viewModel.awaitSignedIn()
        viewModel.addContact("Carol", "401777")
        compose.onNodeWithText("Contacts").performClick()
        // The export writes this file and the import below reads it back.
        val file = File(context.cacheDir, "contacts-out.json")

        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Export Contacts").performClick()
        // deliverDocument answers the picker that the menu opened and returns its request intent,
        // whose suggested file name is checked.
        val request = compose.activity.deliverDocument(file)
        assertEquals("contacts.json", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("Exported contacts successfully!", ShadowToast.getTextOfLatestToast())

        // Deleting the only contact empties the list, so Carol can come back only through the
        // import.
        viewModel.deleteContact(viewModel.contacts.value.single().id)
        compose.onNodeWithText("No contacts yet").assertExists()
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Import Contacts").performClick()
        compose.activity.deliverDocument(file)
        assertEquals("Imported: 1 contacts", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Carol").assertExists()

        // Row actions use the contact's number. The video button sets both the peer and the media
        // type.
        compose.onNodeWithContentDescription("Video call").performClick()
        assertEquals("401777" to "video", viewModel.activePeerNumber.value to viewModel.activeMediaType.value)
        viewModel.endCall()
        compose.onNodeWithContentDescription("Text chat").performClick()
        assertEquals("401777", viewModel.activeChatPeerNumber.value)
    }

    @Test
    fun recentsListsAFinishedCallCallsBackAndClears() {
        viewModel.awaitSignedIn()
        // 75 seconds is shown as 01:15, with two-digit minutes and seconds.
        viewModel.contactsManager.recordCall("401999", CallType.MISSED, "video", 75)
        compose.onNodeWithText("Recents").performClick()
        compose.onNodeWithText("Missed • Video • 01:15").assertExists()

        // Tapping the row calls back with the recorded media type, here video.
        compose.onNodeWithText("401999").performClick()
        assertEquals("401999", viewModel.activePeerNumber.value)
        assertEquals("video", viewModel.activeMediaType.value)
        viewModel.endCall()

        compose.onNodeWithContentDescription("Clear history").performClick()
        compose.onNodeWithText("No calls yet").assertExists()
        // The screen empties first, and the stored records are polled until the database is empty
        // too.
        waitFor("history cleared in the database") { viewModel.contactsManager.dbHelper.getAllCallRecords().isEmpty() }
    }

    @Test
    fun permissionsBannerGrantRequestsPermissionsOrOpensAppSettings() {
        val activity = compose.activity
        // Captured before any click, so assertNotSame below shows that Grant made a new request.
        val atStart = shadowOf(activity).lastRequestedPermission
        compose.onNodeWithText("Permissions needed").assertExists()
        // Denied once, the system still asks again
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        compose.onNodeWithText("Grant").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(atStart, request)
        // The request asks for the microphone too, not only the camera whose rationale flag was
        // set.
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)

        // Denied for good, only the app's settings can grant them
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // With no rationale to show, Grant opens the app's settings instead of requesting again.
        compose.onNodeWithText("Grant").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:${context.packageName}", opened.dataString)

        // The grant is set in the shadow before the result is delivered, so both the permission
        // check and the result callback see it granted.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION") // the system's way in; it reaches the activity's result launcher
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        // The banner disappears only after the result arrives, and a toast confirms the grant.
        compose.onNodeWithText("Permissions needed").assertDoesNotExist()
        assertEquals("All permissions granted!", ShadowToast.getTextOfLatestToast())
    }
}
