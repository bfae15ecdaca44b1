/*
 * Uses Robolectric to check that SettingsActivity asks for the microphone until it is granted. A
 * second test shows that a setting changed through the screen's Compose semantics is stored in
 * DictationSettings and used by the keyboard's next take. That test sets up the model and
 * permission before the screen is built, then reads the screen's texts and drives its nodes.
 */
package org.schabi.parakeetype.settings

import android.Manifest
import android.text.InputType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.schabi.parakeetype.ParakeetypeTestRunner
import org.schabi.parakeetype.TestAudio
import org.schabi.parakeetype.ime.KeyboardTest.Keyboard

@RunWith(ParakeetypeTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets ShadowAudioRecord's audio source after each test, so a later take does not read audio
     * left by this one.
     */
    @After
    fun clearAudio() = ShadowAudioRecord.clearSource()

    @Test
    fun theScreenAsksForTheMicrophoneUntilItIsGranted() {
        val asking = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Without the grant, setting up the screen asks for exactly one permission, RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once granted, a newly built screen asks for nothing.
        assertNull(shadowOf(Robolectric.buildActivity(SettingsActivity::class.java).setup().get()).lastRequestedPermission)
    }

    @Test
    fun aChangeOnTheScreenReachesTheNextTake() {
        TestAudio.installModel(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        Keyboard.idle()
        val shown = TestAudio.texts(screen)
        listOf("Language", "Clean up transcripts", "Numbers as digits", "Model files in place", "Voice activity model in place")
            .forEach { label -> assertTrue(label, shown.any { it.startsWith(label) }) }

        // Invoking the click and set-text actions stands in for a tap and typing on the Compose
        // nodes found by their label.
        TestAudio.node(screen, "Numbers as digits").config[SemanticsActions.OnClick].action!!.invoke()
        TestAudio.node(screen, "Word replacements").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("world=there"))
        Keyboard.idle()
        // The toggle went from on to off, and the stored value now says so.
        assertFalse(DictationSettings.read(app).numbersAsDigits)

        val keyboard = Keyboard.start(InputType.TYPE_CLASS_TEXT)
        // The tones decode as "Hello world", and the replacement typed on the screen turns it into
        // "Hello there".
        keyboard.dictate(TestAudio.spokenTones() + TestAudio.silence(1.0))
        assertEquals("Hello there", keyboard.field.text.toString())
    }
}
