/*
 * Tests VadFilter with the Silero model and recorded speech taken from the build's target
 * directory. Audio is fed in 512-sample chunks, and the tests check which chunks pass, in what
 * order, and how a pending hangover is ended.
 */
package org.schabi.parakeetype.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.schabi.parakeetype.ParakeetypeTestRunner
import org.schabi.parakeetype.TestAudio
import java.io.File

@RunWith(ParakeetypeTestRunner::class)
class VadFilterTest {
    private val speech = TestAudio.readWav(File("target/speech.wav"))

    /** Feeds [audio] in 512-sample chunks as the keyboard does; returns the start times of the chunks passed on. */
    private fun feed(filter: VadFilter, audio: ShortArray): List<Long> =
        (0 until audio.size / 512).flatMap { i ->
            val samples = audio.copyOfRange(i * 512, i * 512 + 512)
            // Each chunk is stamped with its start time from its sample offset, so at 16 kHz every
            // step is 32 ms. Samples left over after the last full 512 are never fed.
            filter.process(AudioChunk(samples, samplesToMs(i * 512L), 6), calculateRms(samples))
        }.map { it.timestampMs }

    @Test
    fun speechPassesWithItsLeadInAndHangoverAndSilenceDoesNot() {
        val filter = VadFilter(TestAudio.VAD_MODEL)
        val passed = feed(filter, TestAudio.silence(2.0) + speech + TestAudio.silence(2.0))
        val speechEndMs = 2000L + samplesToMs(speech.size.toLong())
        assertTrue(passed.size * 512 >= speech.size / 2)
        // No more of the silence before the speech than the lead-in, and none long after it.
        assertTrue(passed.first() in 1500L..2300L)
        assertTrue(passed.last() in speechEndMs - 500..speechEndMs + 500)
        // Each chunk must come out once and in time order.
        assertEquals(passed.sorted().distinct(), passed)
        assertFalse(filter.isSpeechActive())
    }

    @Test
    fun drainHangoverEndsTheHangoverWithSilence() {
        val filter = VadFilter(TestAudio.VAD_MODEL)
        feed(filter, TestAudio.silence(0.5) + speech)
        assertTrue(filter.isSpeechActive())
        // Speech is still active at the end of the input. Draining at 4000 ms must end it with 1
        // to 20 zero-filled chunks stamped from 4000 on, and a second drain must return nothing.
        val drained = drainHangover(filter, 4000L)
        assertFalse(filter.isSpeechActive())
        assertTrue(drained.size in 1..20)
        assertTrue(drained.all { chunk -> chunk.timestampMs >= 4000L && chunk.samples.all { it == 0.toShort() } })
        assertEquals(emptyList<AudioChunk>(), drainHangover(filter, 5000L))
    }
}
