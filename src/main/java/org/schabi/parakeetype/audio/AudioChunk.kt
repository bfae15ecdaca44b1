package org.schabi.parakeetype.audio

/**
 * 16 kHz mono 16-bit samples that start [timestampMs] after the take began. [source] tells where
 * they came from: the recorder's MediaRecorder.AudioSource, or 10 for drainHangover's silence.
 */
class AudioChunk(val samples: ShortArray, val timestampMs: Long, val source: Int)
