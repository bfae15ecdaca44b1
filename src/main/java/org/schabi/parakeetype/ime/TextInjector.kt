/*
 * Turns a stream of partial and final text results into edits on an InputConnection. showPartial
 * shows each new partial as composing text. commitFinal then commits the final, trying, in order,
 * to extend the composing words, to keep them, to commit only words beyond what it already holds,
 * or to line the final up against the text before the cursor. The two methods share lastPartial,
 * composingWords, composingIsSentenceStart and sessionStarted. The first partial of a take starts
 * a session, commitFinal resets that state before it aligns anything, and clear resets all of it.
 */
package org.schabi.parakeetype.ime

import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

class TextInjector(
    val inputConnection: InputConnection,
    editorInfo: EditorInfo,
    val displayCleanFn: (String, Boolean) -> String
) {

    var lastPartial: String = ""
    var committedWords: MutableList<String> = mutableListOf()
    var composingWords: List<String> = emptyList()
    var composingIsSentenceStart = false
    var sessionStarted = false
    var alignmentRecoveryCount = 0

    val supportsComposing: Boolean

    // Enter key action, derived once from the EditorInfo.
    val enterAction: EnterAction

    init {
        // IME_FLAG_NO_ENTER_ACTION keeps a single-line field on the plain ENTER_KEY action even
        // when imeOptions names an action.
        val noEnterAction = (editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        var action = EnterAction.ENTER_KEY
        // A TYPE_NULL field always gets ENTER_KEY. The multi-line flag wins over any imeOptions
        // action: a multi-line field with IME_ACTION_SEND gets NEWLINE, while a single-line one
        // gets SEND.
        if (editorInfo.inputType != InputType.TYPE_NULL) {
            if ((editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                action = EnterAction.NEWLINE
            } else if (!noEnterAction) {
                when (editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION) {
                    EditorInfo.IME_ACTION_GO -> action = EnterAction.GO
                    EditorInfo.IME_ACTION_NEXT -> action = EnterAction.NEXT
                    EditorInfo.IME_ACTION_SEARCH -> action = EnterAction.SEARCH
                    EditorInfo.IME_ACTION_SEND -> action = EnterAction.SEND
                    EditorInfo.IME_ACTION_DONE -> action = EnterAction.DONE
                    else -> {}
                }
            }
        }
        enterAction = action

        // Composing is only used in text fields that are not password fields.
        val cls = editorInfo.inputType and InputType.TYPE_MASK_CLASS
        val variation = editorInfo.inputType and InputType.TYPE_MASK_VARIATION
        // Composing text is only used for the text class with a variation other than the three
        // password ones. Other fields see nothing until commitFinal.
        supportsComposing = cls == InputType.TYPE_CLASS_TEXT &&
            variation !in listOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            )
    }

    fun displayClean(words: List<String>, atSentenceStart: Boolean): String =
        displayCleanFn(words.joinToString(" "), atSentenceStart)

    /**
     * Shows a partial as composing text, where the field supports composing: a separator space
     * before the first one of a take, then the cleaned words.
     */
    fun showPartial(text: String) {
        // A partial equal to the last one shown is skipped, which avoids a redundant
        // setComposingText.
        if (!supportsComposing || text == lastPartial) return
        val words = splitToWords(text)
        if (words.isEmpty()) return
        if (!sessionStarted) {
            // Up to 800 characters before the cursor decide the casing of the take. An empty or
            // null result counts as a sentence start.
            val before = inputConnection.getTextBeforeCursor(800, 0)?.toString() ?: ""
            composingIsSentenceStart = isSentenceStartAfter(splitToWords(before))
            // The separator space is committed before composing begins, so it stays outside the
            // composing region that later partials replace.
            ensureSeparatorSpace()
            sessionStarted = true
        }
        lastPartial = text
        composingWords = words
        inputConnection.setComposingText(displayClean(words, composingIsSentenceStart), 1)
    }

    fun commitFinal(fullText: String) {
        lastPartial = ""
        // The previous state is captured and then cleared first, so every return path below leaves
        // the injector ready for the next take.
        val prevCommitted = committedWords.toList()
        val prevComposingWords = composingWords
        val prevComposingCount = prevComposingWords.size
        val wasSessionStarted = sessionStarted
        committedWords = mutableListOf()
        composingWords = emptyList()
        sessionStarted = false

        val finalWords = splitToWords(fullText)
        // The final is cleaned as if it started a sentence. Its words are compared against the
        // text already in the field, which holds cleaned text.
        val displayFinalWords = splitToWords(displayCleanFn(fullText, true))
        val newWords = findNewContent(prevCommitted, finalWords)
        // Anchoring on composing words only applies when nothing was committed earlier in the take
        // and a partial is still on screen.
        val canReuseComposing = prevCommitted.isEmpty() && prevComposingCount > 0

        if (canReuseComposing) {
            val newWordsFromComposing = findNewContent(prevComposingWords, finalWords)
            if (newWordsFromComposing.isNotEmpty()) {
                val allWords = prevComposingWords + newWordsFromComposing
                val display = displayClean(allWords, composingIsSentenceStart)
                Log.d(
                    "TextInjector",
                    "[COMMIT_FINAL] composing-anchor: +${newWordsFromComposing.size} word(s) beyond composing"
                )
                // commitText replaces the current composing region, so the partial is swapped for
                // the composing words plus the extra final words, cleaned together.
                inputConnection.commitText(display, 1)
                inputConnection.finishComposingText()
                return
            }

            // If the final matches the tail of a longer composing text, keep the
            // composing text and discard the final.
            if (finalWords.isNotEmpty() && prevComposingCount > finalWords.size) {
                val tailWords = prevComposingWords.takeLast(finalWords.size)
                val tailMatchesFinal = tailWords.zip(finalWords).all { (tailWord, finalWord) -> wordsMatch(tailWord, finalWord) }
                if (tailMatchesFinal) {
                    Log.d(
                        "TextInjector",
                        "[COMMIT_FINAL] composing-anchor: final is truncated subset of composing " +
                            "(composing=${prevComposingCount}w, final=${finalWords.size}w) " +
                            "→ finishComposing (final discarded)"
                    )
                    inputConnection.finishComposingText()
                    return
                }
            }
            Log.d(
                "TextInjector",
                "[COMMIT_FINAL] composing-anchor: final not a truncated subset " +
                    "(composing=${prevComposingCount}w, final=${finalWords.size}w), falling through"
            )
        }

        if (newWords.isNotEmpty()) {
            val display = displayClean(newWords, isSentenceStartAfter(prevCommitted))
            // A space is needed only when showPartial never ran for this take, because showPartial
            // already added one. It is only added in composing-capable fields, and only when the
            // character before the cursor is not whitespace.
            val needsSpace = !wasSessionStarted && display.isNotEmpty() && supportsComposing
            if (needsSpace) {
                val before = inputConnection.getTextBeforeCursor(1, 0)
                val needsSep = !before.isNullOrEmpty() && !before.last().isWhitespace()
                inputConnection.commitText(if (needsSep) " $display" else display, 1)
            } else {
                inputConnection.commitText(display, 1)
            }
        } else if (finalWords.isNotEmpty()) {
            // When neither the committed words nor the composing words explain the final, the
            // final is aligned against the text before the cursor, split on whitespace runs.
            val fieldText = inputConnection.getTextBeforeCursor(800, 0)?.toString() ?: ""
            val fieldWords = fieldText.trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }

            val fieldNewWords = findNewContent(fieldWords, displayFinalWords)

            if (fieldNewWords.isNotEmpty()) {
                Log.d(
                    "TextInjector",
                    "[COMMIT_FINAL] field-based recovery: +${fieldNewWords.size} new words"
                )
                val display = fieldNewWords.joinToString(" ")
                inputConnection.finishComposingText()
                ensureSeparatorSpace()
                inputConnection.commitText(display, 1)
            } else {
                // Longest overlap between the end of the field and the start of the final.
                var tailOverlap = -1
                // Example: field [I, went, to, the] and final [the, store]. fieldTail is [to,
                // the]. Size 2 compares [to, the] with [the, store]. Size 1 compares [the] with
                // [the]. If wordsMatch accepts that pair, tailOverlap becomes 1 and only "store"
                // is committed.
                val fieldTail = fieldWords.takeLast(minOf(fieldWords.size, displayFinalWords.size))
                for (overlapSize in fieldTail.size downTo 1) {
                    val fieldPart = fieldTail.takeLast(overlapSize)
                    val finalPart = displayFinalWords.take(overlapSize)
                    if (fieldPart.zip(finalPart).all { (f, i) -> wordsMatch(f, i) }) {
                        tailOverlap = overlapSize
                        break
                    }
                }
                // A match sets tailOverlap to at least 1, so -1 means no overlap was found.
                if (tailOverlap >= 0) {
                    val newText = displayFinalWords.drop(tailOverlap).joinToString(" ")
                    if (newText.isNotBlank()) {
                        Log.d(
                            "TextInjector",
                            "[COMMIT_FINAL] suffix fallback: +${displayFinalWords.size - tailOverlap} word(s) beyond field tail"
                        )
                        inputConnection.finishComposingText()
                        ensureSeparatorSpace()
                        inputConnection.commitText(newText, 1)
                    }
                } else {
                    // Longest head of the final (at least two words) found anywhere in the field.
                    var maxOverlap = 0
                    // Example: field [a, b, c, d, e] and final [b, c, x]. Size 3 finds no slice.
                    // Size 2 finds [b, c] at index 1, so "x" is committed. If either list has
                    // fewer than two words, the loop does not run and the full final is appended.
                    for (overlapSize in minOf(displayFinalWords.size, fieldWords.size) downTo 2) {
                        val finalPart = displayFinalWords.take(overlapSize)
                        val fieldEnd = fieldWords.size - overlapSize
                        var found = false
                        // fieldEnd is at least 0 here because overlapSize never exceeds
                        // fieldWords.size, so subList stays in range.
                        for (startIdx in 0..fieldEnd) {
                            val slice = fieldWords.subList(startIdx, startIdx + overlapSize)
                            if (slice.zip(finalPart).all { (f, i) -> wordsMatch(f, i) }) {
                                found = true
                                break
                            }
                        }
                        if (found) {
                            maxOverlap = overlapSize
                            break
                        }
                    }
                    if (maxOverlap >= 2) {
                        val newText = displayFinalWords.drop(maxOverlap).joinToString(" ")
                        if (newText.isNotBlank()) {
                            inputConnection.finishComposingText()
                            ensureSeparatorSpace()
                            Log.d(
                                "TextInjector",
                                "[COMMIT_FINAL] interior-scan recovery: final head ($maxOverlap words) " +
                                    "found in field → +${displayFinalWords.size - maxOverlap} new word(s)"
                            )
                            inputConnection.commitText(newText, 1)
                        }
                    } else {
                        // When no overlap is found, the whole final is appended. This may
                        // duplicate words but does not drop any.
                        inputConnection.finishComposingText()
                        ensureSeparatorSpace()
                        Log.w(
                            "TextInjector",
                            "[COMMIT_FINAL] complete alignment failure - appending full final " +
                                "(${displayFinalWords.size}w) to avoid word loss"
                        )
                        inputConnection.commitText(displayFinalWords.joinToString(" "), 1)
                    }
                }
            }
        }

        // This runs after every branch that reaches it, including when nothing was committed, so
        // no composing region outlives the take.
        inputConnection.finishComposingText()

        // The field is read back only to log its word count.
        val fieldAfter = inputConnection.getTextBeforeCursor(800, 0)?.toString() ?: ""
        val fieldAfterWords = fieldAfter.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
        Log.d("TextInjector", "[COMMIT_FINAL] field after commit (${fieldAfterWords.size}w)")
    }

    fun ensureSeparatorSpace() {
        val before = inputConnection.getTextBeforeCursor(1, 0)
        // Nothing is inserted at the start of the field (empty or null before the cursor) or after
        // existing whitespace.
        val needsSpace = !before.isNullOrEmpty() && !before.last().isWhitespace()
        if (needsSpace) inputConnection.commitText(" ", 1)
    }

    fun clear() {
        // Resets all take state and closes any composing region, leaving its text in the field.
        // enterAction and supportsComposing are kept.
        lastPartial = ""
        committedWords = mutableListOf()
        composingWords = emptyList()
        composingIsSentenceStart = false
        sessionStarted = false
        alignmentRecoveryCount = 0
        inputConnection.finishComposingText()
    }

    companion object {
        @JvmStatic
        fun isSentenceStartAfter(committed: List<String>): Boolean =
            committed.isEmpty() || committed.last().last() in ".!?"
    }
}
