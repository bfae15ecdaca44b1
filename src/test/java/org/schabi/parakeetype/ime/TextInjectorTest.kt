/*
 * Tests TextInjector on a real EditText's input connection. The tests cover the Enter action
 * chosen from the editor info, composing partials, committing finals, and merging a final with
 * text already in the field. The injector gets a cleaning function built on
 * cleanTranscriptStructural, which the tests show capitalises only at a sentence start.
 */
package org.schabi.parakeetype.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.schabi.parakeetype.ParakeetypeTestRunner
import org.schabi.parakeetype.inference.cleanTranscriptStructural

@RunWith(ParakeetypeTestRunner::class)
class TextInjectorTest {
    private fun injector(field: EditText, inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0): TextInjector {
        val info = EditorInfo().apply {
            this.inputType = inputType
            this.imeOptions = imeOptions
        }
        // The connection is made with a blank EditorInfo, and the injector gets the one holding
        // the type and options, so enterAction depends only on that info.
        return TextInjector(field.onCreateInputConnection(EditorInfo()), info) { text, atSentenceStart ->
            cleanTranscriptStructural(text, null, !atSentenceStart)
        }
    }

    private fun field(text: String) = EditText(RuntimeEnvironment.getApplication()).apply {
        setText(text)
        // The caret is placed at the end, so the injected text follows the existing text.
        setSelection(text.length)
    }

    @Test
    fun enterActionFollowsTheField() {
        val text = InputType.TYPE_CLASS_TEXT
        val multiLine = text or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        fun action(inputType: Int, imeOptions: Int) = injector(field(""), inputType, imeOptions).enterAction
        // Multi-line wins over any IME action, while IME_FLAG_NO_ENTER_ACTION and TYPE_NULL fall
        // back to a plain Enter key.
        assertEquals(EnterAction.NEWLINE, action(multiLine, EditorInfo.IME_ACTION_SEND))
        assertEquals(EnterAction.GO, action(text, EditorInfo.IME_ACTION_GO))
        assertEquals(EnterAction.NEXT, action(text, EditorInfo.IME_ACTION_NEXT))
        assertEquals(EnterAction.SEND, action(text, EditorInfo.IME_ACTION_SEND))
        assertEquals(EnterAction.DONE, action(text, EditorInfo.IME_ACTION_DONE))
        assertEquals(EnterAction.ENTER_KEY, action(text, EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_ENTER_ACTION))
        assertEquals(EnterAction.ENTER_KEY, action(InputType.TYPE_NULL, EditorInfo.IME_ACTION_GO))
    }

    @Test
    fun partialsComposeAndTheFinalReplacesThem() {
        val field = field("Hi.")
        val injector = injector(field)
        injector.showPartial("how are")
        // "Hi." ends a sentence, so the partial is capitalised and joined after a space.
        assertEquals("Hi. How are", field.text.toString())
        injector.showPartial("how are you")
        injector.commitFinal("how are you doing")
        assertEquals("Hi. How are you doing", field.text.toString())
        // The next take starts mid-sentence, so it is not capitalised.
        injector.showPartial("fine")
        injector.commitFinal("fine thanks")
        assertEquals("Hi. How are you doing fine thanks", field.text.toString())
    }

    @Test
    fun aFinalThatIsATruncatedTailOfTheComposingTextIsDiscarded() {
        val field = field("")
        val injector = injector(field)
        injector.showPartial("one two three four")
        // "three four" is a tail of the composing "one two three four", so the longer composing
        // text is committed as it stands.
        injector.commitFinal("three four")
        assertEquals("One two three four", field.text.toString())
    }

    @Test
    fun wordsFoundBeyondTheFieldFollowItAfterASpace() {
        // The final shares no words with those committed before, so the field is the anchor.
        fun recover(fieldText: String, final: String): String {
            val field = field(fieldText)
            // The committed words are set to words that share nothing with the final, so only the
            // field's text can anchor it. Both an overlap of "said hello" and one of "hello"
            // append just " world".
            injector(field).apply { committedWords = mutableListOf("earlier", "words") }.commitFinal(final)
            return field.text.toString()
        }
        assertEquals("We said hello world", recover("We said hello", "said hello world"))
        assertEquals("We said hello world", recover("We said hello", "hello world"))
    }

    @Test
    fun passwordFieldsTakeTheFinalWithoutComposing() {
        val field = field("pw")
        val injector = injector(field, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // A password field shows no partial. Its final is committed directly without a space,
        // giving "pwSecret".
        injector.showPartial("secret")
        assertEquals("pw", field.text.toString())
        injector.commitFinal("secret")
        assertEquals("pwSecret", field.text.toString())
    }
}
