package org.schabi.parakeetype.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Silero VAD v6 over 512-sample frames at 16 kHz. Passes on speech with a short lead-in before it
 * and a hangover of frames after it; holds back silence.
 */
class VadFilter(modelFile: File) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val session = env.createSession(modelFile.path)
    private var state = FloatArray(2 * 128)
    // The model sees the last 64 samples of the previous frame ahead of each frame.
    private var context = FloatArray(CONTEXT)
    private val leadIn = ArrayDeque<AudioChunk>()
    private var speechActive = false
    private var silentFrames = 0

    fun isSpeechActive(): Boolean = speechActive

    /** [level] is the chunk's RMS level (calculateRms); frames below [MIN_LEVEL] count as silence. */
    fun process(chunk: AudioChunk, level: Float): List<AudioChunk> {
        val speech = speechProbability(chunk.samples) >= THRESHOLD && level >= MIN_LEVEL
        if (!speechActive) {
            if (!speech) {
                leadIn.addLast(chunk)
                if (leadIn.size > LEAD_IN_FRAMES) leadIn.removeFirst()
                return emptyList()
            }
            speechActive = true
            silentFrames = 0
            val out = leadIn.toList() + chunk
            leadIn.clear()
            return out
        }
        if (speech) {
            silentFrames = 0
        } else if (++silentFrames > HANGOVER_FRAMES) {
            speechActive = false
            leadIn.addLast(chunk)
            return emptyList()
        }
        return listOf(chunk)
    }

    private fun speechProbability(samples: ShortArray): Float {
        val input = FloatArray(CONTEXT + samples.size)
        context.copyInto(input)
        for (i in samples.indices) input[CONTEXT + i] = samples[i] / 32768.0f
        context = input.copyOfRange(input.size - CONTEXT, input.size)
        val inputs = mapOf(
            "input" to OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, input.size.toLong())),
            "state" to OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)),
            "sr" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(16000)), longArrayOf()),
        )
        try {
            session.run(inputs).use { result ->
                val next = (result.get("stateN").get() as OnnxTensor).floatBuffer
                state = FloatArray(next.remaining()).also { next.get(it) }
                return (result.get("output").get() as OnnxTensor).floatBuffer.get(0)
            }
        } finally {
            inputs.values.forEach { it.close() }
        }
    }

    override fun close() = session.close()

    private companion object {
        const val CONTEXT = 64
        const val THRESHOLD = 0.5f
        const val MIN_LEVEL = 0.001f
        const val LEAD_IN_FRAMES = 8
        const val HANGOVER_FRAMES = 10
    }
}
