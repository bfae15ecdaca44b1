/*
 * Streams 16-bit audio through a chunked speech engine, sending partial transcripts while audio
 * arrives and one closing result after it ends. When the repository's engine is not a
 * ChunkStreamingEngine, invoke only forwards the repository's legacy transcription. Otherwise
 * received chunks go into a deque, and 2 s windows are decoded once 2 s of right context exists.
 * Decoder state, tokens, per-token times and log-prob totals live in local variables that the
 * nested functions share across chunks. At end of stream the first decode failure is reported, or
 * the remaining audio is flushed into a Final; short takes are re-decoded from scratch, and word
 * timings can be aligned to the final text by edit distance.
 */
package org.schabi.parakeetype.inference

import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.takeWhile
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the settings for one transcription take; invoke writes its results into the caller's
 * producer scope.
 */
internal class TranscribeProducer(
    private val repository: InferenceRepository,
    private val audio: Flow<ShortArray>,
    private val postprocessingEnabled: Boolean,
    private val formatNumbersAsDigits: Boolean,
    private val wordTimings: Boolean,
    private val replacements: TextReplacements,
    ) {

    /**
     * Sends Partial results while decoding, then at most one Final, NoSpeech or Failure, and
     * returns once the audio flow has completed and been flushed.
     */
    suspend operator fun invoke(producer: ProducerScope<TranscriptResult>) {
        val engine = repository.engine as? ChunkStreamingEngine
        if (engine == null) {
            // Engines without chunked decoding use the legacy sliding-window path.
            repository.legacyTranscribe(audio, postprocessingEnabled, formatNumbersAsDigits)
                .collect { producer.send(it) }
            return
        }

        // Holds the received chunks covering samples dequeStart until totalSamples;
        // decodeReadyChunks trims its front once audio is no longer needed as left context.
        val audioDeque = ArrayDeque<ShortArray>()
        // Absolute sample position of the end of the buffered audio.
        var totalSamples = 0
        // Absolute sample position of the first sample held in audioDeque.
        var dequeStart = 0
        // Carries decoder state from chunk to chunk so each decode continues where the previous
        // one stopped; its frameDelta shifts the next chunk's first frame.
        var tdtState = engine.initialTdtState()
        // Tokens accumulate over the whole take, so every partial and the final text detokenize
        // all of them.
        val tokens = ArrayList<Int>()
        // Filled only when wordTimings is set, then with one entry per token, so times and
        // log-probs stay index-aligned with tokens.
        val tokenTimesMs = ArrayList<Long>()
        val tokenLogProbs = ArrayList<Double>()
        // Samples of artificial lead silence to subtract from token times.
        var timeOffset = 0
        // Absolute sample position up to which chunks have been passed to decodeChunkRange; it
        // advances in steps of at most 32000.
        var decodedUpTo = 0
        // Confidence is exp(logProbSum / emissionCount), the geometric mean probability: a sum of
        // -0.4 over 4 emissions gives exp(-0.1) ≈ 0.905.
        var logProbSum = 0.0
        var emissionCount = 0
        // First decode failure; once set, no further decoding happens.
        var streamException: Exception? = null

        // Only the first failure is logged and kept, so the Failure sent later names the earliest
        // failing chunk.
        fun recordStreamFailure(e: Exception, start: Int, end: Int) {
            if (streamException == null) {
                Log.e("InferenceRepository", "[STREAM] Parakeet decode failed at chunk [$start,$end)", e)
                streamException = e
            }
        }

        // Encodes samples [from, to) and decodes the frames belonging to [start, end); available
        // caps the right context. With start 64000, end 96000 and available 128000, from is 32000
        // and to is 128000 when that much audio is buffered.
        fun decodeChunkRange(start: Int, end: Int, available: Int) {
            if (streamException != null) return
            // Up to 2 s of left context is encoded ahead of the chunk.
            val from = max(0, start - 32000)
            // Capping at totalSamples keeps flush calls from asking for audio past the buffer.
            val to = min(available, totalSamples)
            if (to <= from) return
            val (encoded, frames) = try {
                // Absolute positions become deque offsets; a from below dequeStart clamps to 0,
                // and offsetTo never falls below offsetFrom, so the array size is never negative.
                val offsetFrom = (from - dequeStart).coerceAtLeast(0)
                val offsetTo = (to - dequeStart).coerceAtLeast(offsetFrom)
                val samples = FloatArray(offsetTo - offsetFrom)
                var position = 0
                var written = 0
                // Copies the overlapping part of each chunk, scaling signed 16-bit PCM into [-1,
                // 1) by dividing by 32768.
                for (chunk in audioDeque) {
                    val chunkEnd = position + chunk.size
                    if (chunkEnd <= offsetFrom) {
                        position = chunkEnd
                        continue
                    }
                    if (position >= offsetTo) break
                    var index = max(0, offsetFrom - position)
                    val indexEnd = min(chunk.size, offsetTo - position)
                    while (index < indexEnd) {
                        samples[written] = chunk[index] / 32768.0f
                        index++
                        written++
                    }
                    position = chunkEnd
                }
                engine.encodeBuffer(samples)
            } catch (e: Exception) {
                recordStreamFailure(e, start, end)
                return
            }
            try {
                // 160-sample hop, 8x encoder subsampling.
                val startFrame = (((start - from) / 160 + 1) / 8 + tdtState.frameDelta).coerceIn(0, frames)
                val endOffset = end - from
                val chunkEndFrame =
                    if (endOffset >= to - from) frames else min((endOffset / 160 + 1) / 8, frames)
                // An end frame at or before the start frame would leave an empty range, so
                // decoding then runs to the last frame.
                val endFrame = if (chunkEndFrame <= startFrame) frames else chunkEndFrame
                val result = engine.decodeChunk(encoded, frames, startFrame, endFrame, tdtState)
                tdtState = result.state
                tokens.addAll(result.tokens)
                if (wordTimings) {
                    for (index in result.tokens.indices) {
                        // Tokens without a reported frame take the chunk's start frame.
                        val frame = result.tokenFrames.getOrElse(index) { startFrame }
                        // Reverses the frame mapping to a sample offset inside the encoded window:
                        // frame 25 gives (200 - 1) * 160 = 31840. Adding from and removing lead
                        // silence gives the token's time in the real audio.
                        val sampleOffset = (((frame shl 3) - 1) * 160).coerceAtLeast(0)
                        tokenTimesMs.add(samplesToMs((from + sampleOffset - timeOffset).toLong()))
                        tokenLogProbs.add(result.tokenLogProbs.getOrElse(index) { 0.0 })
                    }
                }
                logProbSum += result.logProbSum
                emissionCount += result.emissionCount
            } catch (e: Exception) {
                recordStreamFailure(e, start, end)
            } finally {
                // The encoded buffer is closed here even when decoding throws.
                encoded.close()
            }
        }

        suspend fun decodeReadyChunks() {
            // Decode 2 s chunks as long as 2 s of right context is available.
            while (streamException == null) {
                val start = decodedUpTo
                // A chunk is decoded only with 2 s of right context: chunk [0, 32000) waits until
                // 64000 samples have arrived.
                val available = start + 64000
                if (available > totalSamples) break
                val end = start + 32000
                decodeChunkRange(start, end, available)
                // Advances even after a failed decode; the next check then leaves the loop.
                decodedUpTo = end
                if (streamException != null) break
                // Each skip moves on to the next ready chunk without sending anything for this
                // one.
                if (tokens.isEmpty()) continue
                var text = engine.detokenize(tokens)
                if (text.isBlank()) continue
                if (postprocessingEnabled) {
                    text = text.cleanTranscript(false, repository.engine.currentLanguage, formatNumbersAsDigits, replacements = replacements)
                }
                if (text.isBlank()) continue
                val confidence =
                    if (emissionCount > 0) exp(logProbSum / emissionCount).toFloat().coerceIn(0f, 1f) else 1f
                val partial =
                    if (isScriptHallucination(text, repository.engine.currentLanguage)) {
                        // A partial that is entirely non-script after stripping is skipped.
                        val stripped = stripScriptHallucinations(text, repository.engine.currentLanguage) ?: continue
                        TranscriptResult.Partial(stripped, confidence)
                    } else {
                        TranscriptResult.Partial(text, confidence)
                    }
                producer.send(partial)
            }
            // Drop buffered audio that is no longer needed as left context.
            val keepFrom = max(decodedUpTo - 32000, dequeStart)
            while (audioDeque.isNotEmpty() && dequeStart < keepFrom) {
                val first = audioDeque.first()
                val firstEnd = dequeStart + first.size
                if (firstEnd <= keepFrom) {
                    dequeStart = firstEnd
                    audioDeque.removeFirst()
                    continue
                }
                // A chunk straddling keepFrom is replaced by its tail, which sets dequeStart to
                // keepFrom and ends the loop.
                audioDeque[0] = first.copyOfRange(keepFrom - dequeStart, first.size)
                dequeStart = keepFrom
            }
        }

        suspend fun flushAsFinal(finalFlag: Boolean) {
            fun decodeRemaining(padTail: Boolean): Pair<String, Float> {
                // Zero padding brings very short audio up to 20000 samples before the last chunks
                // are decoded.
                if (padTail && totalSamples < 20000) {
                    val padding = 20000 - totalSamples
                    audioDeque.addLast(ShortArray(padding))
                    totalSamples += padding
                }
                // Decodes what remains in chunks of up to 32000 using whatever right context
                // exists, then returns text and confidence over all tokens.
                while (streamException == null) {
                    if (decodedUpTo < totalSamples) {
                        val end = min(decodedUpTo + 32000, totalSamples)
                        decodeChunkRange(decodedUpTo, end, totalSamples)
                        decodedUpTo = end
                        continue
                    }
                    val text = engine.detokenize(tokens)
                    val confidence =
                        if (emissionCount > 0) exp(logProbSum / emissionCount).toFloat().coerceIn(0f, 1f) else 1f
                    return Pair(text, confidence)
                }
                // Reached only after a failure stopped decoding.
                return Pair("", 0f)
            }

            // Re-decodes the whole snapshot from scratch, optionally behind 0.6 s of silence.
            fun shortAttempt(
                snapshot: List<ShortArray>?,
                originalTotal: Int,
                lead: Boolean,
                padTail: Boolean,
            ): Triple<String, Float, Float> {
                checkNotNull(snapshot)
                // Every shared decoding variable is reset so the snapshot is decoded from sample
                // zero. The lead is 9600 samples, and timeOffset removes it again from token
                // times.
                audioDeque.clear()
                if (lead) {
                    audioDeque.addFirst(ShortArray(9600))
                }
                audioDeque.addAll(snapshot)
                dequeStart = 0
                totalSamples = originalTotal + (if (lead) 9600 else 0)
                tdtState = engine.initialTdtState()
                tokens.clear()
                tokenTimesMs.clear()
                tokenLogProbs.clear()
                timeOffset = if (lead) 9600 else 0
                logProbSum = 0.0
                emissionCount = 0
                decodedUpTo = 0
                val (text, confidence) = decodeRemaining(padTail)
                if (streamException != null) {
                    return Triple("", 0f, 0f)
                }
                // gated and the 0.55 threshold only reach the log; callers use text and
                // confidence.
                val gated = if (text.hasWord()) confidence else 0f
                Log.d(
                    "InferenceRepository",
                    ("[FINAL] SHORT-UTT lead=$lead padTail=$padTail len=${text.length}" +
                        " confidence=%.2f gated=%.2f threshold=%.2f").format(confidence, gated, 0.55f)
                )
                return Triple(text, confidence, gated)
            }

            // Takes under 2.5 s are decoded again from a snapshot with padding.
            val isShort = totalSamples < 40000
            // Taken before any attempt because shortAttempt clears and refills the deque.
            val snapshot = if (isShort) audioDeque.toList() else null
            val originalTotal = totalSamples
            val decoded: Pair<String, Float>
            if (!isShort) {
                // Long takes continue from the streaming state, so tokens and times already hold
                // every earlier chunk.
                decoded = decodeRemaining(padTail = true)
                if (streamException != null) return
                if (decoded.first.isBlank()) {
                    Log.d("InferenceRepository", "[FINAL] flush produced no text")
                    return
                }
            } else {
                // Lead silence is tried first and plain audio only if that gives no word. The lead
                // result is kept only when neither attempt has a word, and that case ends in
                // NoSpeech. So the shared tokens always belong to the text used below.
                val (leadText, leadConfidence) = shortAttempt(snapshot, originalTotal, lead = true, padTail = true)
                if (streamException != null) return
                val best =
                    if (leadText.hasWord()) {
                        Pair(leadText, leadConfidence)
                    } else {
                        Log.d(
                            "InferenceRepository",
                            "[SHORT-UTT] lead context yielded no word \u2014 retrying without lead silence"
                        )
                        val (plainText, plainConfidence) =
                            shortAttempt(snapshot, originalTotal, lead = false, padTail = true)
                        if (streamException != null) return
                        if (plainText.hasWord()) Pair(plainText, plainConfidence) else Pair(leadText, leadConfidence)
                    }
                if (!best.first.hasWord()) {
                    Log.d(
                        "InferenceRepository",
                        "[FINAL] short utterance decoded no word in either context \u2014 emitting NoSpeech"
                    )
                    producer.send(TranscriptResult.NoSpeech)
                    return
                }
                decoded = best
            }

            val (rawText, confidence) = decoded
            var text = rawText
            if (postprocessingEnabled) {
                text = rawText.cleanTranscript(false, repository.engine.currentLanguage, formatNumbersAsDigits, replacements = replacements)
            }
            // If cleanup empties the text, the uncleaned text is used.
            if (text.isBlank()) {
                text = rawText
            }
            val final = TranscriptResult.Final(text, finalFlag, confidence)
            val speechEngine = repository.engine
            var result: TranscriptResult =
                if (isScriptHallucination(text, speechEngine.currentLanguage)) {
                    val stripped = stripScriptHallucinations(text, speechEngine.currentLanguage)
                    if (stripped == null) {
                        Log.w("InferenceRepository", "[FINAL] entirely non-script after strip \u2014 suppressing")
                        TranscriptResult.Failure(RuntimeException("Non-Latin script detected \u2014 likely hallucination"))
                    } else {
                        Log.w("InferenceRepository", "[HALLUCINATION] stripped non-script chars from final")
                        repository.applyGrammarCorrection(final.copy(text = stripped), speechEngine.currentLanguage)
                    }
                } else {
                    repository.applyGrammarCorrection(final, speechEngine.currentLanguage)
                }

            // Only a Final gets word timings; a Failure is sent as it is.
            if (wordTimings && result is TranscriptResult.Final) {
                val finalText = result.text
                val parakeet = engine as ParakeetEngine
                val vocabulary = parakeet.vocabulary
                val blankId = parakeet.blankId
                // A new word starts at every "\u2581"-prefixed token.
                val wordRanges = ArrayList<IntRange>()
                var wordStart = 0
                for (index in 1 until tokens.size) {
                    val id = tokens[index]
                    if (id != blankId) {
                        val piece = vocabulary.getOrNull(id)
                        if (piece != null && piece.startsWith("\u2581")) {
                            wordRanges.add(wordStart until index)
                            wordStart = index
                        }
                    }
                }
                if (tokens.isNotEmpty()) {
                    wordRanges.add(wordStart until tokens.size)
                }

                val timings = ArrayList<WordTiming>()
                for (range in wordRanges) {
                    val from = range.first
                    val to = range.last + 1
                    // Words that detokenize to blank text are dropped, so timings can be fewer
                    // than ranges.
                    val word = engine.detokenize(tokens.subList(from, to))
                    val timing =
                        if (word.isBlank()) {
                            null
                        } else {
                            val startMs = tokenTimesMs[from]
                            val wordConfidence =
                                exp(tokenLogProbs.subList(from, to).average()).toFloat().coerceIn(0f, 1f)
                            WordTiming(word, startMs, wordConfidence)
                        }
                    if (timing != null) {
                        timings.add(timing)
                    }
                }

                // The final text can differ from the decoded words after cleanup and grammar
                // correction, which is why alignment is needed.
                val words = finalText.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                // Align the final's words with the decoded word timings by edit distance.
                val aligned: List<WordTiming> =
                    if (words.isNotEmpty() && timings.isNotEmpty()) {
                        val normalizedWords = words.map { normalizeWord(it) }
                        val normalizedTimings = timings.map { normalizeWord(it.text) }
                        // distance[i][j] holds the edit distance between words from i on and
                        // timings from j on, filled from the ends backwards.
                        val distance = Array(normalizedWords.size + 1) { IntArray(normalizedTimings.size + 1) }
                        for (i in normalizedWords.size downTo 0) {
                            for (j in normalizedTimings.size downTo 0) {
                                distance[i][j] =
                                    when {
                                        i == normalizedWords.size -> normalizedTimings.size - j
                                        j == normalizedTimings.size -> normalizedWords.size - i
                                        else ->
                                            min(
                                                distance[i + 1][j + 1] +
                                                    (if (normalizedWords[i] != normalizedTimings[j]) 1 else 0),
                                                min(distance[i + 1][j] + 1, distance[i][j + 1] + 1),
                                            )
                                    }
                            }
                        }
                        val out = ArrayList<WordTiming>(words.size)
                        var i = 0
                        var j = 0
                        // Follows an optimal path from (0, 0). A match or substitution takes
                        // timing j, a timing is skipped only when deleting it is optimal and
                        // inserting is not, and any other word reuses timing j or the last one.
                        // Every word gets one timing, so the output matches the final's word
                        // count.
                        while (i < normalizedWords.size) {
                            if (j < normalizedTimings.size &&
                                distance[i][j] == distance[i + 1][j + 1] +
                                (if (normalizedWords[i] != normalizedTimings[j]) 1 else 0)
                            ) {
                                out.add(timings[j].copy(text = words[i]))
                                i++
                                j++
                                continue
                            }
                            if (j < normalizedTimings.size &&
                                distance[i][j] == distance[i][j + 1] + 1 &&
                                distance[i][j] != distance[i + 1][j] + 1
                            ) {
                                j++
                                continue
                            }
                            val timing = timings.getOrNull(j) ?: timings.last()
                            out.add(timing.copy(text = words[i]))
                            i++
                        }
                        out
                    } else {
                        emptyList()
                    }
                result = result.copy(wordTimings = aligned)
            }
            producer.send(result)
        }

        // The unlimited buffer keeps upstream audio from waiting while decoding runs; takeWhile
        // stops collecting after the first failure.
        audio.buffer(Channel.UNLIMITED)
            .takeWhile { streamException == null }
            .collect { chunk ->
                audioDeque.addLast(chunk)
                totalSamples += chunk.size
                decodeReadyChunks()
            }

        // Copied into a val so the null check smart-casts.
        val failure = streamException
        if (failure != null) {
            Log.e("InferenceRepository", "[STREAM] emitting contained failure at end of stream")
            producer.send(TranscriptResult.Failure(failure))
        } else if (totalSamples > 0) {
            Log.d("InferenceRepository", "[FINAL] end-of-stream flush ${toSec(totalSamples)}")
            flushAsFinal(false)
            // A decode that fails during the flush ends the take in a Failure too.
            streamException?.let { producer.send(TranscriptResult.Failure(it)) }
        }
    }

    /**
     * Requires at least two letters or digits anywhere: "a." fails, "ok" passes.
     */
    private fun String.hasWord() = count { it.isLetterOrDigit() } >= 2

}
