package app.zenveto.studio.ui

/** A step of the sound import that does nothing. */
// ── sounds ──
@Suppress("NOTHING_TO_INLINE") internal inline fun importSoundIdle() = Unit
