package app.zenveto.studio.ui

/**
 * 50 shl 20 = 52,428,800 bytes.
 */
private const val MAX_SOUND_BYTES = 50L shl 20 // nhận 50MB
/**
 * In microseconds: 10 × 60,000,000 = 600,000,000.
 */
private const val MAX_SOUND_US = 10L * 60_000_000 // 10 phút
private const val WAVEFORM_BARS = 240
