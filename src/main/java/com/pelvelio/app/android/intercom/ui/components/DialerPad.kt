/*
 * Renders a phone-style dialer: a number display with add-contact and backspace buttons, a 3×4
 * keypad, and chat, audio-call and video-call actions, all sized from the height the layout is
 * given. DialerPad holds no number state of its own. Every key press, long-press, paste and
 * backspace builds a new string from the dialedNumber it received and passes it to onNumberChange,
 * so the caller must feed the updated value back before the display changes. Keypad keys are
 * ModernDialpadKey instances whose clicks go through playToneForDigit, which gives haptic feedback
 * and plays a short DTMF tone on one ToneGenerator remembered for the composable's lifetime.
 */
package com.pelvelio.app.android.intercom.ui.components

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvelio.app.android.intercom.R
import com.pelvelio.app.android.intercom.contacts.model.Contact
import com.pelvelio.app.android.intercom.ui.theme.*

@Composable
fun DialerPad(
    dialedNumber: String,
    onNumberChange: (String) -> Unit,
    onAudioCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
    onTextChat: (String) -> Unit,
    onJoinCall: (String) -> Unit = onAudioCall,
    matchedContacts: List<Contact>,
    myProviderId: String,
    onAddContact: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The view is used only for haptic feedback. The clipboard is read only when the number
    // display is long-pressed, not during composition.
    val view = LocalView.current
    val clipboardManager = LocalClipboardManager.current
    
    // Key tone generator on the DTMF stream (AudioManager.STREAM_DTMF = 8)
    val toneGenerator = remember {
        // remember without keys builds the generator once, not on every recomposition; 70 is the
        // volume on ToneGenerator's 0–100 scale. If construction throws, null is remembered, and
        // playToneForDigit's safe call then skips every tone while haptics still work.
        try { ToneGenerator(AudioManager.STREAM_DTMF, 70) } catch (e: Exception) { null }
    }

    // Keyed on Unit, the effect runs once when DialerPad enters composition. Its block must end
    // with a DisposableEffectResult, which ToneGeneratorReleaseEffect supplies, and that result's
    // dispose runs when DialerPad leaves composition.
    DisposableEffect(Unit) {
        ToneGeneratorReleaseEffect(toneGenerator)
    }

    // Each pair is (text appended on tap, small caption under it), listed row by row from top to
    // bottom. The "+" beside 0 is only a caption: tapping 0 appends "0", and only a long-press
    // appends "+".
    val dialKeys = listOf(
        listOf("1" to "", "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
        listOf("*" to "", "0" to "+", "#" to "")
    )

    // Counts characters after trimming leading and trailing whitespace, so " 12 " gives "12" and
    // stays disabled while "123" enables. The flag gates only the bottom row's chat, audio and
    // video actions.
    val isCallEnabled = dialedNumber.trim().length >= 3

    // BoxWithConstraints exposes maxHeight, the incoming height constraint, which drives every
    // size band below.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // ── Dynamic Measurements Adjuster based on window usable height ──
        val availH = maxHeight
        // Each `when` takes the first band whose bound lies above availH. For availH = 500dp the
        // first test fails and the second matches, giving keys of 54dp, row gaps of 6dp, digits of
        // 22sp, captions of 9sp, a 58dp call button and 50dp side actions.
        val keySize       = when { availH < 480.dp -> 48.dp; availH < 560.dp -> 54.dp; availH < 640.dp -> 60.dp; else -> 66.dp }
        val rowSpacing    = when { availH < 480.dp -> 4.dp; availH < 560.dp -> 6.dp; availH < 640.dp -> 8.dp; else -> 10.dp }
        val digitFontSize = when { availH < 480.dp -> 20.sp; availH < 560.dp -> 22.sp; availH < 640.dp -> 25.sp; else -> 28.sp }
        val subFontSize   = when { availH < 480.dp -> 8.sp;  availH < 560.dp -> 9.sp;  else -> 10.sp }
        val callFabSize   = when { availH < 480.dp -> 54.dp; availH < 560.dp -> 58.dp; availH < 640.dp -> 62.dp; else -> 66.dp }
        val sideActionSize = when { availH < 480.dp -> 46.dp; availH < 560.dp -> 50.dp; else -> 54.dp }

        // Only a contact whose number equals the typed string exactly counts as a match. Other
        // entries in matchedContacts are never shown here, and the first exact match wins.
        val firstMatch = matchedContacts.firstOrNull { it.number == dialedNumber }

        // Layout Wrapper
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top block: the contact-name slot above the number display row.
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Matched contact name slot
                if (firstMatch != null) {
                    // Truncated to one line with an ellipsis so a long name cannot push the
                    // display row down.
                    Text(
                        text = "👤 ${firstMatch.name}",
                        color = AccentCyan,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // Holds a fixed 20dp slot in place of the name, so the display row keeps
                    // roughly the same position whether or not a contact matches.
                    Spacer(modifier = Modifier.height(20.dp))
                }

                // Small fixed gap between the name slot and the number display.
                Spacer(modifier = Modifier.height(2.dp))

                // TOP NUMBER DISPLAY ROW with dynamic auto-adjusting weight bounds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left display container: Add Contact Icon
                    Box(
                        modifier = Modifier.size(40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The add-contact button appears only when no contact matches exactly and
                        // at least three characters are typed. This uses the untrimmed length,
                        // unlike isCallEnabled. The surrounding 40dp box is always laid out, so
                        // the number stays centred while the button is hidden.
                        if (firstMatch == null && dialedNumber.length >= 3) {
                            // Passes the whole current number to onAddContact; the number itself
                            // is left unchanged.
                            IconButton(
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    onAddContact(dialedNumber)
                                },
                                modifier = Modifier.size(36.dp)
                            ) {
                                // Icon coordinates are fractions of the canvas width w and height
                                // h, so the person-plus glyph scales with the 20dp canvas.
                                Canvas(modifier = Modifier.size(20.dp)) {
                                    // Converts the stroke width from dp to pixels for the current
                                    // screen density.
                                    val strokeWidth = 1.8.dp.toPx()
                                    val strokeColor = AccentCyan
                                    val w = size.width
                                    val h = size.height

                                    // Head
                                    drawCircle(
                                        color = strokeColor,
                                        radius = w * 0.15f,
                                        center = Offset(w * 0.5f, h * 0.35f),
                                        style = Stroke(strokeWidth)
                                    )
                                    // Shoulders arc
                                    val upperTorsoPath = Path().apply {
                                        // The arc starts at the lower left, at 20% across and 80%
                                        // down.
                                        moveTo(w * 0.2f, h * 0.8f)
                                        // Both control points sit at half the height, bending the
                                        // curve into a hump that ends at the lower right, at 80%
                                        // across.
                                        cubicTo(w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f, w * 0.8f, h * 0.8f)
                                    }
                                    // Drawn with Stroke as an outline, not filled, to match the
                                    // head circle.
                                    drawPath(path = upperTorsoPath, color = strokeColor, style = Stroke(strokeWidth))

                                    // Plus +
                                    drawLine(
                                        color = strokeColor,
                                        start = Offset(w * 0.85f, h * 0.45f),
                                        end = Offset(w * 0.95f, h * 0.45f),
                                        strokeWidth = strokeWidth
                                    )
                                    // The vertical bar of the plus crosses the horizontal bar at
                                    // its midpoint (0.9w, 0.45h), spanning 0.40h to 0.50h.
                                    drawLine(
                                        color = strokeColor,
                                        start = Offset(w * 0.9f, h * 0.40f),
                                        end = Offset(w * 0.9f, h * 0.50f),
                                        strokeWidth = strokeWidth
                                    )
                                }
                            }
                        }
                    }
                    
                    // Display font shrinks as the number grows
                    val displayText = if (dialedNumber.isEmpty()) " " else dialedNumber
                    // The length tests come before the height test, so long numbers shrink on any
                    // screen. A 12-character number gets 26sp; an 8-character number gets 28sp
                    // below 520dp of height and 34sp otherwise.
                    val textSize = when {
                        dialedNumber.length > 14 -> 20.sp
                        dialedNumber.length > 9 -> 26.sp
                        // The height test is reached only for numbers of nine characters or fewer.
                        availH < 520.dp -> 28.sp
                        else -> 34.sp
                    }
                    
                    // weight(1f) gives the text all the width left between the two 40dp side
                    // boxes. The ellipsis cuts any number that still does not fit at 20sp.
                    Text(
                        text = displayText,
                        color = TextPrimary,
                        fontSize = textSize,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .weight(1f)
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    val textFromClipboard = clipboardManager.getText()?.text
                                    if (!textFromClipboard.isNullOrBlank()) {
                                        // The haptic fires before filtering, so clipboard text
                                        // with no dialable characters still vibrates but leaves
                                        // the number unchanged.
                                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        // Keeps only digits, '*', '#' and '+', so "+1 (23) 45-6"
                                        // becomes "+123456". The result replaces the whole number
                                        // rather than being appended to it.
                                        val filtered = textFromClipboard.filter { it.isDigit() || it == '*' || it == '#' || it == '+' }
                                        if (filtered.isNotEmpty()) {
                                            // An empty filter result leaves the current number as
                                            // it was instead of clearing it.
                                            onNumberChange(filtered)
                                        }
                                    }
                                }
                            )
                    )

                    // Right display: Backspace Delete button
                    Box(
                        modifier = Modifier.size(40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Backspace is shown only while there is something to delete. dropLast(1)
                        // removes the final character, whether digit, '*', '#' or '+'.
                        if (dialedNumber.isNotEmpty()) {
                            // Each tap removes one character and gives a keyboard-tap haptic; no
                            // tone is played.
                            IconButton(
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    onNumberChange(dialedNumber.dropLast(1))
                                },
                                modifier = Modifier.size(36.dp)
                            ) {
                                // Same fractional-coordinate scheme as the add-contact glyph, here
                                // drawing a backspace key outline with a cross.
                                Canvas(modifier = Modifier.size(20.dp)) {
                                    val strokeWidth = 1.9.dp.toPx()
                                    val strokeColor = TextPrimary
                                    val w = size.width
                                    val h = size.height

                                    // Closed pentagon: a rectangle from 0.35w to 0.9w whose left
                                    // side narrows to a point at (0.1w, 0.5h).
                                    val path = Path().apply {
                                        moveTo(w * 0.35f, h * 0.25f)
                                        lineTo(w * 0.9f, h * 0.25f)
                                        lineTo(w * 0.9f, h * 0.75f)
                                        lineTo(w * 0.35f, h * 0.75f)
                                        lineTo(w * 0.1f, h * 0.5f)
                                        close()
                                    }
                                    // Stroked, not filled, so the cross stays visible inside the
                                    // shape.
                                    drawPath(path = path, color = strokeColor, style = Stroke(strokeWidth))

                                    // Draw smaller infill 'x'
                                    drawLine(
                                        color = strokeColor,
                                        start = Offset(w * 0.5f, h * 0.4f),
                                        end = Offset(w * 0.7f, h * 0.6f),
                                        strokeWidth = strokeWidth
                                    )
                                    // The second diagonal mirrors the first; together they cross
                                    // at (0.6w, 0.5h).
                                    drawLine(
                                        color = strokeColor,
                                        start = Offset(w * 0.7f, h * 0.4f),
                                        end = Offset(w * 0.5f, h * 0.6f),
                                        strokeWidth = strokeWidth
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Fixed gap between the display block and the chips or keypad below.
            Spacer(modifier = Modifier.height(6.dp))

            // Join/Text-Chat Action Pill Chips
            if (dialedNumber.isNotEmpty()) {
                // The chips appear as soon as anything is typed and, unlike the bottom row, do not
                // check isCallEnabled, so even a one-character number reaches onTextChat and
                // onJoinCall. They give no haptic feedback.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Opens a text chat with the current number as typed.
                    Surface(
                        onClick = { onTextChat(dialedNumber) },
                        shape = RoundedCornerShape(16.dp),
                        color = SurfaceCardHover,
                        border = BorderStroke(1.dp, SurfaceCardBorder)
                    ) {
                        // Label text comes from string resources, so it follows the app's locale.
                        Text(
                            stringResource(R.string.call_labels_text_chat),
                            color = AccentBlue,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                        )
                    }
                    // Passes the number to onJoinCall, which falls back to onAudioCall when the
                    // caller does not supply one.
                    Surface(
                        onClick = { onJoinCall(dialedNumber) },
                        shape = RoundedCornerShape(16.dp),
                        color = SurfaceCardHover,
                        border = BorderStroke(1.dp, SurfaceCardBorder)
                    ) {
                        // Cyan label, which sets it apart from the blue text-chat chip.
                        Text(
                            stringResource(R.string.call_labels_join_call),
                            color = AccentCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                        )
                    }
                }
                // Extra gap added only when the chip row is present.
                Spacer(modifier = Modifier.height(4.dp))
            }

            // 3×4 NUMERIC KEYPAD Buttons
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Builds one evenly spaced row per dialKeys entry, four rows of three keys.
                dialKeys.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Destructures each pair into the label to append and its caption.
                        row.forEach { (digit, sub) ->
                            ModernDialpadKey(
                                digit = digit,
                                sub = sub,
                                keySize = keySize,
                                digitFontSize = digitFontSize,
                                subFontSize = subFontSize,
                                onClick = {
                                    playToneForDigit(view, toneGenerator, digit)
                                    onNumberChange(dialedNumber + digit)
                                },
                                onLongClick = {
                                    // Long press on '0' appends '+'
                                    if (digit == "0") {
                                        // A long-press plays the "0" tone, because
                                        // playToneForDigit has no tone for "+".
                                        playToneForDigit(view, toneGenerator, "0")
                                        // Long-presses on any other key run this lambda but do
                                        // nothing.
                                        onNumberChange(dialedNumber + "+")
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // The gap above the action row tracks rowSpacing, 8dp larger, so it shrinks on short
            // screens along with the keypad.
            Spacer(modifier = Modifier.height(rowSpacing + 8.dp))

            // ── CALL / VIDEO ACTION ROW ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: Chat Icon Action
                Box(
                    modifier = Modifier.size(keySize),
                    contentAlignment = Alignment.Center
                ) {
                    // Each side action sits in a keySize box so the three actions line up with the
                    // keypad columns above. This Surface is given no enabled state, so onClick
                    // repeats the isCallEnabled check and does nothing below three characters. Its
                    // fill and border dim to show that state.
                    Surface(
                        onClick = {
                            if (isCallEnabled) {
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                onTextChat(dialedNumber)
                            }
                        },
                        modifier = Modifier.size(sideActionSize),
                        shape = CircleShape,
                        color = if (isCallEnabled) AccentBlue.copy(alpha = 0.2f) else SurfaceCard,
                        border = BorderStroke(1.2.dp, if (isCallEnabled) AccentBlue else SurfaceCardBorder)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The glyph is 18dp below 560dp of height and 20dp above.
                            Canvas(modifier = Modifier.size(if (availH < 560.dp) 18.dp else 20.dp)) {
                                val strokeWidth = 1.8.dp.toPx()
                                // White when enabled; otherwise the muted text color at 60% alpha.
                                val strokeColor = if (isCallEnabled) Color.White else TextMuted.copy(0.6f)
                                val w = size.width
                                val h = size.height

                                // Chat bubble
                                drawRect(
                                    color = strokeColor,
                                    topLeft = Offset(w * 0.1f, h * 0.15f),
                                    size = androidx.compose.ui.geometry.Size(w * 0.8f, h * 0.5f),
                                    style = Stroke(strokeWidth)
                                )
                                // The tail runs down from the bubble's lower edge at 0.25w to the
                                // point (0.15w, 0.85h).
                                drawLine(
                                    color = strokeColor,
                                    start = Offset(w * 0.25f, h * 0.65f),
                                    end = Offset(w * 0.15f, h * 0.85f),
                                    strokeWidth = strokeWidth
                                )
                                // The tail returns from the same point up to 0.35w on the bubble's
                                // edge, closing a V-shaped tail.
                                drawLine(
                                    color = strokeColor,
                                    start = Offset(w * 0.15f, h * 0.85f),
                                    end = Offset(w * 0.35f, h * 0.65f),
                                    strokeWidth = strokeWidth
                                )
                            }
                        }
                    }
                }

                // Centre box holding the audio-call button, sized like a keypad key so it aligns
                // with the centre column.
                Box(
                    modifier = Modifier.size(keySize),
                    contentAlignment = Alignment.Center
                ) {
                    // Green Audio FAB
                    Button(
                        onClick = {
                            if (isCallEnabled) {
                                // Button's enabled already blocks clicks when disabled, so this
                                // check repeats that guard. The CONFIRM haptic marks a call
                                // starting, not a key tap.
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                onAudioCall(dialedNumber)
                            }
                        },
                        modifier = Modifier.size(callFabSize),
                        enabled = isCallEnabled,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CallGreen,
                            disabledContainerColor = CallGreen.copy(alpha = 0.4f),
                            disabledContentColor = BackgroundDark.copy(alpha = 0.6f)
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = if (isCallEnabled) 6.dp else 1.dp,
                            pressedElevation = 2.dp
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Only the accessibility description changes with myProviderId: a blank id
                        // gives the "starting" label, otherwise the "call" label. The button's
                        // enabled state does not depend on it.
                        Icon(
                            Icons.Default.Call,
                            contentDescription = if (myProviderId.isBlank()) stringResource(R.string.call_labels_starting) else stringResource(R.string.call_labels_call),
                            tint = BackgroundDark,
                            modifier = Modifier.size(if (availH < 560.dp) 24.dp else 28.dp)
                        )
                    }
                }

                // Right side box for the video-call action, sized like a keypad key.
                Box(
                    modifier = Modifier.size(keySize),
                    contentAlignment = Alignment.Center
                ) {
                    // Right: Video Call action
                    Surface(
                        onClick = {
                            if (isCallEnabled) {
                                // Same guard and CONFIRM haptic as the audio button, because this
                                // Surface is also always clickable.
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                onVideoCall(dialedNumber)
                            }
                        },
                        modifier = Modifier.size(sideActionSize),
                        shape = CircleShape,
                        color = if (isCallEnabled) AccentCyan.copy(alpha = 0.2f) else SurfaceCard,
                        border = BorderStroke(1.2.dp, if (isCallEnabled) AccentCyan else SurfaceCardBorder)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The icon tint switches between cyan and muted to match the Surface's
                            // enabled look.
                            Icon(
                                painterResource(id = R.drawable.ic_videocall),
                                contentDescription = stringResource(R.string.call_labels_video_call),
                                tint = if (isCallEnabled) AccentCyan else TextMuted,
                                modifier = Modifier.size(if (availH < 560.dp) 18.dp else 20.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gives haptic feedback and plays the DTMF tone for a key.
 */
private fun playToneForDigit(view: View, toneGenerator: ToneGenerator?, digit: String) {
    // Any exception from haptics or the tone is swallowed, so a key press never crashes the
    // dialer; onNumberChange is called separately by the caller's lambda either way.
    try {
        // The haptic comes first, so it still fires when the label has no tone or the generator is
        // null.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Maps a key label to a DTMF tone constant; '*' and '#' have their own constants.
        val toneCode = when (digit) {
            "0" -> ToneGenerator.TONE_DTMF_0
            "1" -> ToneGenerator.TONE_DTMF_1
            "2" -> ToneGenerator.TONE_DTMF_2
            "3" -> ToneGenerator.TONE_DTMF_3
            "4" -> ToneGenerator.TONE_DTMF_4
            "5" -> ToneGenerator.TONE_DTMF_5
            "6" -> ToneGenerator.TONE_DTMF_6
            "7" -> ToneGenerator.TONE_DTMF_7
            "8" -> ToneGenerator.TONE_DTMF_8
            "9" -> ToneGenerator.TONE_DTMF_9
            "*" -> ToneGenerator.TONE_DTMF_S
            "#" -> ToneGenerator.TONE_DTMF_P
            else -> -1
        }
        // -1 marks labels with no tone, such as "+", which therefore play nothing.
        if (toneCode != -1) {
            toneGenerator?.startTone(toneCode, 100) // 100 ms tone
        }
    } catch (e: Exception) {}
}

/**
 * Animated circular dial pad key showing a digit and its letters.
 */
@Composable
fun ModernDialpadKey(
    digit: String,
    sub: String,
    keySize: Dp,
    digitFontSize: TextUnit,
    subFontSize: TextUnit,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {}
) {
    // One interaction source is shared by combinedClickable and collectIsPressedAsState, so the
    // press reported by the click handler drives the scale, fill, border and text colors.
    val interactionSource = remember { MutableInteractionSource() }
    // Recomposes the key whenever the press state flips.
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // Shrink slightly while pressed
    val scaleValue by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1.0f,
        label = "keyScale"
    )

    // scale comes before clip, background and border, so the whole circle, border included,
    // shrinks to 92% while pressed.
    Box(
        modifier = Modifier
            .size(keySize)
            .scale(scaleValue)
            .clip(CircleShape)
            .background(if (isPressed) SurfaceCardHover else SurfaceCard)
            .border(
                width = 1.dp,
                color = if (isPressed) AccentCyan.copy(alpha = 0.7f) else SurfaceCardBorder,
                shape = CircleShape
            )
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null, // Pressed state is shown by the scale and colors instead
                onClick = onClick,
                onLongClick = onLongClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the key label over its caption, centred in the circle.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // '*' and '#' are drawn 3sp larger than the digits, for example 31sp when digits are
            // 28sp, while lineHeight stays at the base digit size so the label keeps the same line
            // height on every key.
            Text(
                text = digit,
                color = if (isPressed) AccentCyan else TextPrimary,
                fontSize = if (digit == "*" || digit == "#") (digitFontSize.value + 3).sp else digitFontSize,
                fontWeight = FontWeight.SemiBold,
                lineHeight = digitFontSize
            )
            // Keys with an empty caption ("1", "*" and "#") show only their label.
            if (sub.isNotEmpty()) {
                Text(
                    text = sub,
                    color = if (isPressed) AccentCyan.copy(alpha = 0.8f) else TextMuted,
                    fontSize = subFontSize,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.4.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
