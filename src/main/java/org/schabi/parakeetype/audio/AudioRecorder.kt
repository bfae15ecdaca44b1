package org.schabi.parakeetype.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Records 16 kHz mono 16-bit audio in 512-sample chunks until [stop] is called. */
class AudioRecorder {
    @Volatile
    private var running = true

    // The keyboard checks RECORD_AUDIO before it starts a take.
    @SuppressLint("MissingPermission")
    fun record(): Flow<AudioChunk> = flow {
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            CHUNK * 2 * 4,
        )
        val record = AudioRecord(SOURCE, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        try {
            record.startRecording()
            var position = 0L
            while (running) {
                val chunk = ShortArray(CHUNK)
                var filled = 0
                while (filled < CHUNK && running) {
                    val read = record.read(chunk, filled, CHUNK - filled)
                    if (read < 0) throw IllegalStateException("AudioRecord.read failed: $read")
                    filled += read
                }
                if (filled < CHUNK) break
                emit(AudioChunk(chunk, samplesToMs(position), SOURCE))
                position += CHUNK
            }
        } finally {
            record.stop()
            record.release()
        }
    }.flowOn(Dispatchers.IO)

    fun stop() {
        running = false
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHUNK = 512
        const val SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION
    }
}
