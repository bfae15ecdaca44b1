package org.schabi.parakeetype

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.schabi.parakeetype.settings.model.modelDirectory
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** Audio, model files and Compose look-ups that the tests share. */
object TestAudio {
    val TINY_MODEL = File("stubs/tiny-parakeet")
    val VAD_MODEL = File("target/vad/package/dist/silero_vad_v6.onnx")

    fun silence(seconds: Double) = ShortArray((seconds * 16000).toInt())

    /** A tone the tiny model knows: 500 Hz is "hello", 1000 Hz is "world". */
    fun tone(hz: Double, seconds: Double, amplitude: Double = 0.4) =
        ShortArray((seconds * 16000).toInt()) { (sin(2 * PI * hz * it / 16000) * amplitude * 32767).toInt().toShort() }

    /** 16-bit mono PCM from a WAV file (its samples after the 44-byte header). */
    fun readWav(file: File): ShortArray {
        val bytes = file.readBytes()
        return ShortArray((bytes.size - 44) / 2) {
            ((bytes[44 + 2 * it].toInt() and 0xff) or (bytes[45 + 2 * it].toInt() shl 8)).toShort()
        }
    }

    /** espeak-ng's speech with the two tones over its first and second half, so that the VAD passes it. */
    fun spokenTones(): ShortArray {
        val speech = readWav(File("target/speech.wav"))
        val half = speech.size / 2
        val tones = tone(500.0, half / 16000.0) + tone(1000.0, (speech.size - half) / 16000.0)
        return ShortArray(speech.size) { (speech[it] / 2 + tones[it]).toShort() }
    }

    fun installModel(context: Context, withVad: Boolean = true) {
        val dir = modelDirectory(context).apply { mkdirs() }
        TINY_MODEL.listFiles()!!.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
        if (withVad) VAD_MODEL.copyTo(File(dir, VAD_MODEL.name), overwrite = true)
    }

    /** The merged semantics nodes of every composition under [root]. */
    fun semanticsNodes(root: View): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out.add(node)
            node.children.forEach { walk(it) }
        }
        fun find(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.rootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        find(root)
        return out
    }

    fun texts(root: View): List<String> =
        semanticsNodes(root).flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** The node whose text is [label]. */
    fun node(root: View, label: String): SemanticsNode =
        semanticsNodes(root).first { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.startsWith(label) } }
}
