package org.schabi.parakeetype.inference

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.TensorInfo
import java.io.File
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import kotlin.math.exp
import kotlin.math.ln

/**
 * Parakeet TDT on ONNX Runtime, from the files of its ONNX export: nemo128.onnx (waveform to 128
 * mel features, 160-sample hop), encoder-model.onnx (8x subsampling), decoder_joint-model.onnx
 * (prediction and joint network: token logits, then duration logits) and vocab.txt.
 */
class ParakeetEngine(modelDir: File) : ChunkStreamingEngine {
    private val env = OrtEnvironment.getEnvironment()
    private val preprocessor = env.createSession(File(modelDir, "nemo128.onnx").path)
    private val encoder = env.createSession(File(modelDir, "encoder-model.onnx").path)
    private val decoderJoint = env.createSession(File(modelDir, "decoder_joint-model.onnx").path)

    /** Token pieces by id; a piece starting with "\u2581" begins a word. */
    val vocabulary: List<String>
    val blankId: Int

    override var currentLanguage: String = "en"

    // The prediction network's state shape, [layers, batch, hidden], with batch 1.
    private val stateShape = (decoderJoint.inputInfo.getValue("input_states_1").info as TensorInfo)
        .shape.map { if (it < 0) 1L else it }.toLongArray()
    private val stateSize = stateShape.fold(1L) { acc, d -> acc * d }.toInt()

    init {
        // Each line is "<piece> <id>".
        val pieces = File(modelDir, "vocab.txt").readLines().filter { it.isNotBlank() }.associate { line ->
            line.substringAfterLast(' ').toInt() to line.substringBeforeLast(' ')
        }
        vocabulary = List(pieces.keys.max() + 1) { pieces[it] ?: "" }
        blankId = vocabulary.indexOf("<blk>")
    }

    override fun initialTdtState() = TdtState(blankId, FloatArray(stateSize), FloatArray(stateSize), 0)

    override fun encodeBuffer(samples: FloatArray): Pair<OnnxTensor, Int> {
        val waveform = OnnxTensor.createTensor(env, FloatBuffer.wrap(samples), longArrayOf(1, samples.size.toLong()))
        val waveformLength = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(samples.size.toLong())), longArrayOf(1))
        waveform.use { waveformLength.use {
            preprocessor.run(mapOf("waveforms" to waveform, "waveforms_lens" to waveformLength)).use { features ->
                val encoderInputs = mapOf(
                    "audio_signal" to features.get("features").get() as OnnxTensor,
                    "length" to features.get("features_lens").get() as OnnxTensor,
                )
                encoder.run(encoderInputs).use { encoded ->
                    val outputs = encoded.get("outputs").get() as OnnxTensor
                    val frames = (encoded.get("encoded_lengths").get() as OnnxTensor).longBuffer.get(0).toInt()
                    // Copied, so the tensor outlives this run's results.
                    return Pair(OnnxTensor.createTensor(env, outputs.floatBuffer, outputs.info.shape), frames)
                }
            }
        } }
    }

    override fun decodeChunk(
        encoded: OnnxTensor,
        frames: Int,
        startFrame: Int,
        endFrame: Int,
        state: TdtState,
    ): ChunkResult {
        // The encoder output is [1, dim, time].
        val shape = encoded.info.shape
        val dim = shape[1].toInt()
        val time = shape[2].toInt()
        val features = FloatArray(dim * time).also { encoded.floatBuffer.get(it) }
        val frame = FloatArray(dim)
        var lastToken = state.lastToken
        var states1 = state.states1
        var states2 = state.states2
        val tokens = ArrayList<Int>()
        val tokenFrames = ArrayList<Int>()
        val tokenLogProbs = ArrayList<Double>()
        var logProbSum = 0.0
        var t = startFrame
        var emittedHere = 0
        val last = minOf(endFrame, frames, time)
        while (t < last) {
            for (d in 0 until dim) frame[d] = features[d * time + t]
            val step = joint(frame, lastToken, states1, states2)
            val token = argmax(step.logits, 0, vocabulary.size)
            val duration = DURATIONS[argmax(step.logits, vocabulary.size, step.logits.size) - vocabulary.size]
            if (token != blankId) {
                // The prediction network advances only on an emitted token.
                states1 = step.states1
                states2 = step.states2
                lastToken = token
                val logProb = logSoftmaxAt(step.logits, vocabulary.size, token)
                tokens.add(token)
                tokenFrames.add(t)
                tokenLogProbs.add(logProb)
                logProbSum += logProb
                emittedHere++
            }
            if (duration > 0) {
                t += duration
                emittedHere = 0
            } else if (token == blankId || emittedHere >= MAX_TOKENS_PER_FRAME) {
                t++
                emittedHere = 0
            }
        }
        // A duration that jumps past the chunk's end carries the overshoot into the next chunk.
        val state2 = TdtState(lastToken, states1, states2, (t - endFrame).coerceAtLeast(0))
        return ChunkResult(state2, tokens, tokenFrames, tokenLogProbs, logProbSum, tokens.size)
    }

    private class JointStep(val logits: FloatArray, val states1: FloatArray, val states2: FloatArray)

    private fun joint(frame: FloatArray, lastToken: Int, states1: FloatArray, states2: FloatArray): JointStep {
        val inputs = mapOf(
            "encoder_outputs" to OnnxTensor.createTensor(env, FloatBuffer.wrap(frame), longArrayOf(1, frame.size.toLong(), 1)),
            "targets" to OnnxTensor.createTensor(env, IntBuffer.wrap(intArrayOf(lastToken)), longArrayOf(1, 1)),
            "target_length" to OnnxTensor.createTensor(env, IntBuffer.wrap(intArrayOf(1)), longArrayOf(1)),
            "input_states_1" to OnnxTensor.createTensor(env, FloatBuffer.wrap(states1), stateShape),
            "input_states_2" to OnnxTensor.createTensor(env, FloatBuffer.wrap(states2), stateShape),
        )
        try {
            decoderJoint.run(inputs).use { result ->
                fun floats(name: String) = (result.get(name).get() as OnnxTensor).floatBuffer.let { buffer ->
                    FloatArray(buffer.remaining()).also { buffer.get(it) }
                }
                return JointStep(floats("outputs"), floats("output_states_1"), floats("output_states_2"))
            }
        } finally {
            inputs.values.forEach { it.close() }
        }
    }

    override fun detokenize(tokens: List<Int>): String =
        tokens.filter { it != blankId }
            .joinToString("") { vocabulary.getOrElse(it) { "" } }
            .replace('\u2581', ' ')
            .trim()

    override fun transcribe(samples: FloatArray): String {
        val (encoded, frames) = encodeBuffer(samples)
        return encoded.use { detokenize(decodeChunk(it, frames, 0, frames, initialTdtState()).tokens) }
    }

    override fun close() {
        decoderJoint.close()
        encoder.close()
        preprocessor.close()
    }

    private companion object {
        // The frame steps that the duration head picks from.
        val DURATIONS = intArrayOf(0, 1, 2, 3, 4)
        const val MAX_TOKENS_PER_FRAME = 10

        fun argmax(values: FloatArray, from: Int, to: Int): Int {
            var best = from
            for (i in from + 1 until to) if (values[i] > values[best]) best = i
            return best
        }

        fun logSoftmaxAt(values: FloatArray, size: Int, index: Int): Double {
            val max = values[argmax(values, 0, size)]
            var sum = 0.0
            for (i in 0 until size) sum += exp((values[i] - max).toDouble())
            return values[index] - max - ln(sum)
        }
    }
}
