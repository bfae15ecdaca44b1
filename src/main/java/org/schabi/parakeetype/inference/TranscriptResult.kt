package org.schabi.parakeetype.inference

/**
 * What a transcription emits: cumulative partials while audio arrives, then one final, a failure or
 * NoSpeech.
 */
sealed interface TranscriptResult {
    data class Partial(val text: String, val confidence: Float) : TranscriptResult

    data class Final(
        val text: String,
        val finalFlag: Boolean,
        val confidence: Float,
        val wordTimings: List<WordTiming> = emptyList(),
    ) : TranscriptResult

    data class Failure(val cause: Throwable) : TranscriptResult

    data object WindowTrimmed : TranscriptResult

    data object NoSpeech : TranscriptResult
}

/** A word of the final with the time of its first token, from the start of the take. */
data class WordTiming(val text: String, val startMs: Long, val confidence: Float)
