/*
 * Feeds synthetic silence and tones through InferenceRepository, backed by a ParakeetEngine on
 * TINY_MODEL, as a flow of 512-sample chunks. Every TranscriptResult is collected into a list. The
 * tests check the order of partial and final results, word timings to within 150 ms, NoSpeech for
 * silence, a single Failure once the engine is closed, and the legacy whole-take path.
 */
package org.schabi.parakeetype.inference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.schabi.parakeetype.ParakeetypeTestRunner
import org.schabi.parakeetype.TestAudio.TINY_MODEL
import org.schabi.parakeetype.TestAudio.silence
import org.schabi.parakeetype.TestAudio.tone
import kotlin.math.abs

@RunWith(ParakeetypeTestRunner::class)
class TranscriptionTest {
    /**
     * JUnit builds a new instance for each test, so closing the engine in one test leaves the
     * others with a working one.
     */
    private val engine = ParakeetEngine(TINY_MODEL)
    private val repository = InferenceRepository(engine)

    private fun chunks(audio: ShortArray): Flow<ShortArray> =
        (audio.indices step 512).map { audio.copyOfRange(it, minOf(it + 512, audio.size)) }.asFlow()

    private fun transcribe(audio: ShortArray, wordTimings: Boolean = false) = runBlocking {
        repository.transcribe(chunks(audio), true, true, wordTimings, TextReplacements.NONE).toList()
    }

    private fun assertNear(expectedMs: Long, actualMs: Long) =
        assertTrue("$actualMs ms, expected about $expectedMs", abs(expectedMs - actualMs) <= 150)

    @Test
    fun twoTonesGivePartialsThenTheFinalWithWordTimingsInOrder() {
        val results = transcribe(silence(1.0) + tone(500.0, 1.5) + tone(1000.0, 1.5) + silence(1.0), wordTimings = true)
        // single fails unless exactly one Partial comes before the Final.
        val partial = results.dropLast(1).single() as TranscriptResult.Partial
        assertEquals("Hello", partial.text)
        assertTrue(partial.confidence > 0f && partial.confidence < 1f)
        val final = results.last() as TranscriptResult.Final
        assertEquals("Hello world", final.text)
        assertEquals(listOf("Hello", "world"), final.wordTimings.map { it.text })
        // The first tone starts after 1 s of silence and the second 1.5 s later, so the words
        // should start near 1000 and 2500 ms.
        assertNear(1000, final.wordTimings[0].startMs)
        assertNear(2500, final.wordTimings[1].startMs)
    }

    @Test
    fun aShortTakeIsDecodedAgainBehindLeadSilenceThatItsTimingsLeaveOut() {
        // 1.2 s of tone with no silence gives only a Final, and its timings start at the audio's
        // own zero.
        val final = transcribe(tone(500.0, 0.6) + tone(1000.0, 0.6), wordTimings = true).single() as TranscriptResult.Final
        assertEquals("Hello world", final.text)
        assertNear(0, final.wordTimings[0].startMs)
        assertNear(600, final.wordTimings[1].startMs)
    }

    @Test
    fun silenceGivesNoSpeechAndNoAudioGivesNothing() {
        assertEquals(listOf(TranscriptResult.NoSpeech), transcribe(silence(1.5)))
        // An empty stream gives no result at all, not even NoSpeech.
        assertEquals(emptyList<TranscriptResult>(), transcribe(ShortArray(0)))
    }

    @Test
    fun aFailedDecodeEndsInOneFailure() {
        // With the engine closed, decoding throws IllegalStateException, which comes back as one
        // Failure and no partials.
        engine.close()
        val results = transcribe(silence(1.0) + tone(500.0, 4.0))
        assertTrue((results.single() as TranscriptResult.Failure).cause is IllegalStateException)
        // A short take is decoded only in the end-of-stream flush; its failure is sent too.
        assertTrue((transcribe(tone(500.0, 1.0)).single() as TranscriptResult.Failure).cause is IllegalStateException)
    }

    @Test
    fun theLegacyPathDecodesTheTakeWhole() = runBlocking {
        // The legacy path gives just one Final for the whole take.
        val final = repository.legacyTranscribe(chunks(tone(500.0, 1.0) + tone(1000.0, 1.0)), true, true).toList().single()
        assertEquals("Hello world", (final as TranscriptResult.Final).text)
        assertEquals(listOf(TranscriptResult.NoSpeech), repository.legacyTranscribe(chunks(silence(1.0)), true, true).toList())
    }
}
