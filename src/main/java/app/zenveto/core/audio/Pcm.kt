package app.zenveto.core.audio

/**
 * Decoded audio held as interleaved signed 16-bit PCM at the decoder's native rate.
 */
class Pcm(val samples: ShortArray, val rate: Int, val channels: Int) {
    val frames: Int get() = samples.size / channels
    /**
     * Multiplying by a Long first keeps large frame counts from overflowing Int.
     */
    val durationUs: Long get() = frames * 1_000_000L / rate
}
