/*
 * Runs end-to-end tests of the input method service under Robolectric. The Keyboard helper binds
 * the service to an EditText, shows its input view in an activity, and presses keys by invoking
 * the click actions of Compose semantics nodes found by their label. Audio comes from a
 * ShadowAudioRecord source that each test sets and that is cleared after every test. Recording and
 * transcription run off the main thread, so waitFor alternates idling the main looper with short
 * sleeps until a condition holds or 60 seconds pass.
 */
package org.schabi.parakeetype.ime

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.schabi.parakeetype.ParakeetypeTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.schabi.parakeetype.TestAudio
import org.schabi.parakeetype.settings.model.modelDirectory
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(ParakeetypeTestRunner::class)
class KeyboardTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantMicrophone() {
        // With the microphone granted in every test, the missing-model test shows that only the
        // model check keeps the recorder from reading.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun clearAudio() = ShadowAudioRecord.clearSource()

    @Test
    fun dictatesIntoTheFieldAndAppendsTheNextTake() {
        TestAudio.installModel(app)
        val keyboard = Keyboard.start(InputType.TYPE_CLASS_TEXT)
        // The trailing second of silence lets the VAD's hangover close before Stop. Each take's
        // final must be capitalised, and the second take must follow the first after a space.
        keyboard.dictate(TestAudio.silence(0.5) + TestAudio.spokenTones() + TestAudio.silence(1.0))
        assertEquals("Hello world", keyboard.field.text.toString())
        keyboard.dictate(TestAudio.spokenTones() + TestAudio.silence(1.0))
        assertEquals("Hello world Hello world", keyboard.field.text.toString())
        // The VAD model is optional: without it the tones alone, which it would hold back, are transcribed.
        File(modelDirectory(app), "silero_vad_v6.onnx").delete()
        // This take is pure tones with no speech under them.
        keyboard.dictate(TestAudio.tone(500.0, 1.0) + TestAudio.tone(1000.0, 1.0) + TestAudio.silence(1.0))
        assertEquals("Hello world Hello world Hello world", keyboard.field.text.toString())
    }

    @Test
    fun enterDoesWhatTheFieldAsks() {
        val multiLine = Keyboard.start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        multiLine.field.setText("a")
        multiLine.field.setSelection(1)
        // In a multi-line field, Enter inserts "\n" at the caret.
        multiLine.press("New line")
        assertEquals("a\n", multiLine.field.text.toString())

        val search = Keyboard.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        search.field.setOnEditorActionListener { _, actionId, _ -> action = actionId; true }
        // With IME_ACTION_SEARCH, the press reaches the field's editor action listener with that
        // action id.
        search.press("Search")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)

        val keys = ArrayList<Int>()
        // The wrapper records key codes instead of passing them on. The press must produce two key
        // events, both KEYCODE_ENTER.
        val plain = Keyboard.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_FLAG_NO_ENTER_ACTION) { connection ->
            object : InputConnectionWrapper(connection, false) {
                override fun sendKeyEvent(event: KeyEvent) = keys.add(event.keyCode)
            }
        }
        plain.press("Enter")
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER), keys)
    }

    @Test
    fun aModelThatFailsToLoadShowsItsMessage() {
        TestAudio.installModel(app)
        // The file is still present and not empty, so the readiness check passes and only loading
        // the model fails.
        File(modelDirectory(app), "encoder-model.onnx").writeText("not a model")
        val keyboard = Keyboard.start(InputType.TYPE_CLASS_TEXT)
        keyboard.press("Mic")
        keyboard.waitFor { keyboard.service.dictation?.isCompleted == true }
        val status = TestAudio.texts(keyboard.root).first()
        // The first text is the status line. It is also passed as the assertion message, so a
        // failure shows what was displayed.
        assertTrue(status, "ORT" in status || "onnx" in status.lowercase())
        assertEquals("", keyboard.field.text.toString())
    }

    @Test
    fun withoutModelFilesTheStatusSaysSoAndNothingIsRecorded() {
        val reads = AtomicInteger()
        // This source counts every read, to show that the recorder never reads when the model
        // files are absent.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads.incrementAndGet()
                return size
            }
        })
        val keyboard = Keyboard.start(InputType.TYPE_CLASS_TEXT)
        keyboard.press("Mic")
        assertTrue(TestAudio.texts(keyboard.root).any { it.startsWith("Model files missing") })
        assertEquals(0, reads.get())
        assertEquals("", keyboard.field.text.toString())
    }

    /** The keyboard started on an EditText, as the system binds an input method to a field. */
    class Keyboard(val service: ParakeetypeInputMethodService, val field: EditText, val root: View) {

        fun press(label: String) {
            idle()
            // The target is the first node whose text starts with the label. Idling before the
            // press applies pending recompositions, and idling after it runs what the click
            // posted.
            TestAudio.node(root, label).config[SemanticsActions.OnClick].action!!.invoke()
            idle()
        }

        /** Presses the mic key, lets the recorder read [audio], presses it again and waits for the final. */
        fun dictate(audio: ShortArray) {
            var position = 0
            // After the audio runs out, the source keeps returning full buffers of zeros, like a
            // silent microphone rather than an ended stream. The 20 ms sleep keeps the recorder's
            // loop from spinning.
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val count = minOf(size, audio.size - position)
                    if (count <= 0) {
                        Thread.sleep(20)
                        data.fill(0, offset, offset + size)
                        return size
                    }
                    audio.copyInto(data, offset, position, position + count)
                    position += count
                    return count
                }
            })
            press("Mic")
            // The status line must already read "Listening..." after the Mic press.
            check(TestAudio.texts(root).first().startsWith("Listening")) { "not listening" }
            // Stop is pressed only after every sample has been read, so the trailing silence in
            // the audio reaches the VAD.
            waitFor { position >= audio.size }
            press("Stop")
            waitFor { service.dictation?.isCompleted == true }
        }

        fun waitFor(condition: () -> Boolean) {
            // The timeout covers model loading and inference on a background thread.
            val deadline = System.currentTimeMillis() + 60_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                idle()
                Thread.sleep(10)
            }
            idle()
        }

        companion object {
            /**
             * This runs only the tasks queued on the main looper and does not wait for background
             * threads.
             */
            fun idle() = shadowOf(Looper.getMainLooper()).idle()

            fun start(inputType: Int, imeOptions: Int = 0, wrap: (InputConnection) -> InputConnection = { it }): Keyboard {
                val service = Robolectric.buildService(ParakeetypeInputMethodService::class.java).create().get()
                val field = EditText(RuntimeEnvironment.getApplication())
                field.inputType = inputType
                field.imeOptions = imeOptions
                val info = EditorInfo()
                // The field's onCreateInputConnection fills in info from its input type and
                // options, and wrap lets a test intercept the connection.
                val connection = wrap(field.onCreateInputConnection(info))
                (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
                // The input view is shown in an activity's window, as the system would in the keyboard's.
                val view = service.onCreateInputView()
                // The activity gives the Compose view a window, so it composes and has semantics
                // to press.
                Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
                // Input starts first and the view is shown after it, in the order the system uses.
                service.onStartInputView(info, false)
                idle()
                return Keyboard(service, field, view)
            }
        }
    }
}
