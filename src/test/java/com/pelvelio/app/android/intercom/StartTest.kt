package com.pelvelio.app.android.intercom

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as Android would run it: PelveLioApplication and MainActivity created against
 * the server stand-in. Also the README's start command: it prints the own number and the
 * connection state and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp") // a phone's screen, so the whole main screen shows
class StartTest : AppTest() {
    @get:Rule(order = 0)
    val screen = LockedScreen()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startProvisionsSimAuthenticatesAndShowsMainScreen() {
        val viewModel = compose.activity.viewModel
        val number = viewModel.awaitSignedIn()
        compose.onNodeWithText(number, substring = true).assertExists()
        compose.onNodeWithText("Dialer").assertExists()

        println("Own number: $number")
        println("Connection state: ${viewModel.connectionState.value}")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
