/*
 * Runs spoken-style strings through the cleanup functions and compares the exact output. Most
 * tests go through clean, which uses English, digits on and no replacements unless told otherwise.
 * cleanTranscriptStructural, isScriptHallucination and stripScriptHallucinations are called
 * directly. Each test fixes one rule: numbers, ordinals, German compounds, replacements, fillers,
 * repeats, times, stray periods, capitals or foreign script.
 */
package org.schabi.parakeetype.inference

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.schabi.parakeetype.ParakeetypeTestRunner

@RunWith(ParakeetypeTestRunner::class)
class TranscriptCleanupTest {
    // As TranscribeProducer calls it.
    private fun clean(text: String, language: String = "en", numbers: Boolean = true, replacements: TextReplacements = TextReplacements.NONE) =
        text.cleanTranscript(false, language, numbers, replacements = replacements)

    @Test
    fun spelledOutNumbersBecomeDigits() {
        assertEquals("I have 23 apples", clean("I have twenty three apples"))
        // The "and" after hundred joins 100 and 5 into 105; in the next case a non-number word
        // follows it, so it stays as text.
        assertEquals("It costs 105 euros", clean("it costs one hundred and five euros"))
        assertEquals("I counted 100 and then stopped", clean("I counted one hundred and then stopped"))
        // Brackets and punctuation around number words stay in place, and the lowercase first word
        // is capitalised.
        assertEquals("Take (23), then 4000.", clean("take (twenty three), then four thousand."))
        assertEquals("I have twenty three apples", clean("I have twenty three apples", numbers = false))
        // Words that don't make one number follow each other as digits.
        assertEquals("at 915 we left", clean("at nine fifteen we left"))
        // Nineteen and eighty four do not form one number, so 19 and 84 are written side by side
        // as 1984.
        assertEquals("Born in 1984", clean("born in nineteen eighty four"))
        assertEquals("Call 123 now", clean("call one two three now"))
        assertEquals("in 2026", clean("in twenty twenty six"))
        // In German "um" stays a word, while in English it is dropped as a filler.
        assertEquals("Um 915", clean("um neun fünfzehn", "de"))
    }

    @Test
    fun ordinalsTakeTheirSuffixInEnglishAndADotInGerman() {
        assertEquals("It was the 23rd of May", clean("it was the twenty third of May"))
        assertEquals("My 1st time", clean("my first time"))
        // The case ending of "dritten" still reads as 3, written with a dot.
        assertEquals("Am 3. Mai", clean("am dritten Mai", "de"))
        assertEquals("Heute ist der 20. Tag", clean("heute ist der zwanzigste Tag", "de"))
        assertEquals("Heute ist der 21. Tag", clean("heute ist der einundzwanzigste Tag", "de"))
    }

    @Test
    fun germanCompoundsAreReadWhole() {
        assertEquals("Ich habe 23 Äpfel", clean("ich habe dreiundzwanzig Äpfel", "de"))
        assertEquals("Es sind 205 Seiten", clean("es sind zweihundertfünf Seiten", "de"))
        // Thousand multiplies the two before it, then fünfhundert adds 500: 2000 + 500 = 2500.
        assertEquals("Sie kostet 2500 Euro", clean("sie kostet zweitausendfünfhundert Euro", "de"))
        // The article stays a word.
        assertEquals("Ich habe eine Frage", clean("ich habe eine Frage", "de"))
    }

    @Test
    fun replacementsMatchWholeWordsWithoutRegardToCase() {
        // The empty right side deletes "basically", and the line without "=" must not stop the
        // other two from working.
        val replacements = TextReplacements.parse("world=there\nbasically=\nno equals sign")
        // "World" matches in spite of its capital, but "worldwide" is left alone because only
        // whole words match.
        assertEquals("Hello there and worldwide", clean("hello World and worldwide", replacements = replacements))
        assertEquals("It works", clean("it basically works", replacements = replacements))
    }

    @Test
    fun fillersGoByLanguage() {
        // "uh" goes together with its comma, so only one comma is left.
        assertEquals("I think, it works", clean("um I think, uh, it works"))
        assertEquals("Ich bin da", clean("äh ich bin ähm da", "de"))
        // Under "fr" the English filler is kept.
        assertEquals("Um I think", clean("um I think", "fr"))
        assertEquals("Ummah", clean("Ummah"))
    }

    @Test
    fun stuttersAndRepeatedPhrasesCollapse() {
        assertEquals("I think so", clean("I I I think so"))
        assertEquals("We can go home", clean("we can go we can go home"))
        // A two-word phrase said three times is kept once.
        assertEquals("Yes no maybe", clean("yes no yes no yes no maybe"))
    }

    @Test
    fun dottedTimesBeforeUhrTakeAColon() {
        assertEquals("Um 16:29 Uhr", clean("um 16.29 Uhr", "de"))
        // The date has three parts and 25 is no hour, so both keep their dots.
        assertEquals("Am 25.12.2026 um 25.30 Uhr", clean("am 25.12.2026 um 25.30 Uhr", "de"))
    }

    @Test
    fun spuriousPeriodsAreRemovedAfterShortSegmentsAndClosedClassWords() {
        // The period after "the" is dropped and the next word loses its capital.
        assertEquals("I went to the store today", clean("I went to the. Store today"))
        assertEquals("Ja gut Wir gehen jetzt nach Hause.", clean("Ja gut. Wir gehen jetzt nach Hause.", "de"))
        // After a full sentence the period stays, and the all-caps word is not lowered.
        assertEquals("I think we should go home now. NASA called", clean("I think we should go home now. NASA called"))
        assertEquals("Yes I'm here", clean("Yes. I'm here"))
    }

    @Test
    fun structuralCleanupCapitalisesSentenceStarts() {
        // The leading dots go, the inner ellipsis becomes one period, and "what" is capitalised.
        assertEquals("Wait. What", cleanTranscriptStructural("...wait... what", null, false))
        assertEquals("Pi is 3.14 or so", cleanTranscriptStructural(", pi is 3.14 or so", null, false))
        // After a period the next word keeps its lowercase, unlike after "?".
        assertEquals("Done. the end", cleanTranscriptStructural("done. the end", null, false))
        assertEquals("Done? The end", cleanTranscriptStructural("done? the end", null, false))
        // A space is put after the period and "then" is capitalised, while the first word stays
        // lowercase.
        assertEquals("the end. Then", cleanTranscriptStructural("the end.then", null, false))
        // With true as the last argument, the first word is not capitalised.
        assertEquals("mid sentence", cleanTranscriptStructural("mid sentence", null, true))
        // Text made only of punctuation gives an empty string.
        assertEquals("", cleanTranscriptStructural("?!", null, false))
    }

    @Test
    fun outOfScriptTextIsFlaggedAndStripped() {
        assertFalse(isScriptHallucination("Привет, мир", "ru"))
        // Latin "hi" does not save the text from being flagged when it also holds Chinese under
        // "en".
        assertTrue(isScriptHallucination("你好世界 hi", "en"))
        assertEquals("hello", stripScriptHallucinations("hello 你好", "en"))
        // Once the foreign run and its "!" are gone, nothing is left, so the result is null.
        assertNull(stripScriptHallucinations("你好!", "en"))
    }
}
