package org.schabi.parakeetype

import android.Manifest
import android.text.InputType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.schabi.parakeetype.ime.KeyboardTest.Keyboard
import java.io.File

/**
 * The README's start command: the keyboard in its host here (Robolectric) on an EditText, with the
 * stand-in model installed, dictating a 16 kHz mono WAV file (-Dwav=FILE) or the tiny model's two
 * tones over speech. Excluded from the test run; `mvn test -Dtest=StartKeyboard` runs it.
 */
@RunWith(ParakeetypeTestRunner::class)
class StartKeyboard {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        TestAudio.installModel(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = System.getProperty("wav")?.takeIf { it.isNotBlank() }?.let { TestAudio.readWav(File(it)) }
            ?: (TestAudio.silence(0.5) + TestAudio.spokenTones())
        val keyboard = Keyboard.start(InputType.TYPE_CLASS_TEXT)
        keyboard.dictate(audio + TestAudio.silence(1.0))
        println("The field holds: \"${keyboard.field.text}\"")
    }
}
