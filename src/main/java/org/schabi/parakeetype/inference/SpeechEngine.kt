package org.schabi.parakeetype.inference

import ai.onnxruntime.OnnxTensor

/** A speech recogniser. [transcribe] decodes a whole take of 16 kHz samples in [-1, 1). */
interface SpeechEngine : AutoCloseable {
    var currentLanguage: String

    fun transcribe(samples: FloatArray): String
}

/** An engine that encodes a span of audio once and decodes its frames chunk by chunk. */
interface ChunkStreamingEngine : SpeechEngine {
    fun initialTdtState(): TdtState

    /** Encodes the samples; returns the encoder output and its number of frames. */
    fun encodeBuffer(samples: FloatArray): Pair<OnnxTensor, Int>

    /** Decodes the frames [startFrame, endFrame) of [encoded], continuing from [state]. */
    fun decodeChunk(encoded: OnnxTensor, frames: Int, startFrame: Int, endFrame: Int, state: TdtState): ChunkResult

    fun detokenize(tokens: List<Int>): String
}

/**
 * The TDT decoder's state between chunks: the last emitted token, the prediction network's two
 * state tensors, and the frames that the last duration skipped past the chunk's end.
 */
class TdtState(
    val lastToken: Int,
    val states1: FloatArray,
    val states2: FloatArray,
    val frameDelta: Int,
)

class ChunkResult(
    val state: TdtState,
    val tokens: List<Int>,
    val tokenFrames: List<Int>,
    val tokenLogProbs: List<Double>,
    val logProbSum: Double,
    val emissionCount: Int,
)
