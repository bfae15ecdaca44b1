package org.schabi.parakeetype.settings.model

import android.content.Context
import java.io.File

/** The speech models the app knows; each one's files live under files/models/<storageDirName>/. */
enum class ModelId(val storageDirName: String) {
    PARAKEET_TDT_0_6B_V3("parakeet-tdt-0.6b-v3");

    companion object {
        val DEFAULT = PARAKEET_TDT_0_6B_V3
    }
}

class ModelFile(val filename: String)

class ModelInfo(val id: ModelId, val files: List<ModelFile>)

object ModelRegistry {
    val all: List<ModelInfo> = listOf(
        ModelInfo(
            ModelId.PARAKEET_TDT_0_6B_V3,
            listOf("nemo128.onnx", "encoder-model.onnx", "decoder_joint-model.onnx", "vocab.txt")
                .map { ModelFile(it) },
        )
    )

    fun get(id: ModelId): ModelInfo = all.first { it.id == id }
}

/** Where the files of model [id] are looked for: files/models/<storageDirName>/. */
fun modelDirectory(context: Context, id: ModelId = ModelId.DEFAULT): File =
    File(File(context.filesDir, "models"), id.storageDirName)
