/*
 * Tests several top-level helpers under the project's Robolectric runner: the RMS level,
 * model-file readiness, finding the new words between two transcripts, and the colours of the two
 * Compose themes. Each theme check composes a bare activity and captures the colour scheme and
 * content colour the theme provides.
 */
package org.schabi.parakeetype

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.schabi.parakeetype.ime.KeyboardTest.Keyboard
import org.schabi.parakeetype.settings.model.modelDirectory
import java.io.File

@RunWith(ParakeetypeTestRunner::class)
class CharsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rmsIsNormalisedAndClamped() {
        // An empty buffer must give 0. A buffer of 16384 gives 0.5 of full scale 32768.
        // Short.MIN_VALUE has a magnitude of 32768, one more than Short.MAX_VALUE, and must clamp
        // to exactly 1.
        assertEquals(0f, calculateRms(ShortArray(0)))
        assertEquals(0.5f, calculateRms(ShortArray(100) { 16384 }), 0.001f)
        assertEquals(1f, calculateRms(ShortArray(100) { Short.MIN_VALUE }))
    }

    @Test
    fun modelFilesAreReadyOnlyWhenAllAreThereAndNotEmpty() {
        // A fresh files dir holds no model, so both checks fail before the install.
        assertFalse(isModelReady(app))
        assertNull(findVadModel(app))
        TestAudio.installModel(app)
        assertTrue(isModelReady(app))
        assertEquals(File(modelDirectory(app), "silero_vad_v6.onnx"), findVadModel(app))
        // An emptied vocab.txt makes the model not ready again, so a zero-length file counts as
        // missing.
        File(modelDirectory(app), "vocab.txt").writeText("")
        assertFalse(isModelReady(app))
    }

    @Test
    fun newContentIsFoundBehindTheLongestAnchor() {
        // The new words follow the longest shared run, even when an earlier word differs ("q"
        // against "a b"). The match tolerates case and a one-letter change ("ward" against
        // "word"). The last case requires that a single shared word is not enough to anchor.
        assertEquals(listOf("c"), findNewContent(listOf("a", "b"), listOf("a", "b", "c")))
        assertEquals(listOf("w"), findNewContent(listOf("x", "y", "z"), listOf("y", "z", "w")))
        assertEquals(listOf("e"), findNewContent(listOf("q", "c", "d"), listOf("a", "b", "c", "d", "e")))
        assertEquals(listOf("later"), findNewContent(listOf("the", "ward"), listOf("The", "word", "later")))
        assertEquals(emptyList<String>(), findNewContent(listOf("x", "y"), listOf("y", "w")))
    }

    private fun schemeAndContentColor(theme: @androidx.compose.runtime.Composable (@androidx.compose.runtime.Composable () -> Unit) -> Unit): Pair<ColorScheme, Color> {
        var result: Pair<ColorScheme, Color>? = null
        // setup() brings the activity up to resumed, and idle runs the main looper so the
        // composition happens. If the theme never calls its content, result!! throws.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            theme { result = MaterialTheme.colorScheme to LocalContentColor.current }
        }
        Keyboard.idle()
        return result!!
    }

    @Test
    fun themesTakeTheSystemColours() {
        // The keyboard theme must take the system's light dynamic colours and use onSurface as its
        // content colour.
        val (keyboard, keyboardContent) = schemeAndContentColor { ParakeetypeKeyboardTheme(it) }
        assertEquals(Color(app.getColor(android.R.color.system_primary_light)), keyboard.primary)
        assertEquals(Color(app.getColor(android.R.color.system_surface_container_light)), keyboard.surfaceContainer)
        assertEquals(keyboard.onSurface, keyboardContent)
        val (screen, screenContent) = schemeAndContentColor { ParakeetypeTheme(it) }
        // ColorScheme is compared through toString, which lists every colour. The settings theme
        // must have the same colours but must not set onSurface as its content colour.
        assertEquals(keyboard.toString(), screen.toString())
        assertNotEquals(screen.onSurface, screenContent)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeTakesTheDarkSystemColours() {
        // With the night qualifier, primary is the dark system colour and inversePrimary is the
        // light one.
        val (scheme, _) = schemeAndContentColor { ParakeetypeTheme(it) }
        assertEquals(Color(app.getColor(android.R.color.system_primary_dark)), scheme.primary)
        assertEquals(Color(app.getColor(android.R.color.system_primary_light)), scheme.inversePrimary)
    }
}
