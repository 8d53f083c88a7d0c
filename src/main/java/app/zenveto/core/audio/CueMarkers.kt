package app.zenveto.core.audio

import app.zenveto.core.anim.Animation
import app.zenveto.core.anim.CueMarker
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.Document
import app.zenveto.core.path.IdGen

/**
 * Cue markers: [CueMarker] points on the Animation bar timeline, bound to
 * either the work's own clock or one Audio Clip, and (optionally) to a moment
 * of THAT clip's uncut source timeline. A clip marker's work time is derived
 * on demand from the clip's current trim and position.
 */
object CueMarkers {
  /** The work-clock time a marker lands at now: [CueMarker.timeUs] for an
   *  absolute marker; for a clip marker, the work position its source moment
   *  maps to under the clip's CURRENT trim/position. Null when the clip is
   *  gone, the marker has no source, the moment no longer falls inside the
   *  clip's trim, or the result lies outside the work's duration. */
  fun time(doc: Document, m: CueMarker): Long? {
    // An absolute marker outside the work's duration resolves to null, though it stays stored.
    if (m.clipId == null) return m.timeUs.takeIf { it in 0..doc.animation.durationUs }
    val c = doc.audio.find { it.id == m.clipId } ?: return null
    val src = m.sourceUs ?: return null
    // A source moment that the clip's current trim cuts away has no work time.
    if (src !in c.trimInUs..Sound.trimOut(c)) return null
    return try {
      // addExact throws on Long overflow, which becomes null below. For example, startUs
      // 2_000_000, trimInUs 500_000 and src 1_500_000 give 3_000_000.
      val raw = Math.addExact(c.startUs, src - c.trimInUs)
      raw.takeIf { it in 0..doc.animation.durationUs }
    } catch (e: ArithmeticException) {
      null
    }
  }

  /** Source moment for work-clock [timeUs] inside the clip [clipId]: null
   *  when no clip is given, the clip is missing, or the moment falls before
   *  the clip's start or past its length. */
  private fun source(doc: Document, clipId: String?, timeUs: Long): Long? {
    if (clipId == null) return null
    val c = doc.audio.find { it.id == clipId } ?: return null
    if (timeUs < c.startUs) return null
    val p = timeUs - c.startUs
    // This is the inverse of time(). For example, startUs 2_000_000, trimInUs 500_000 and timeUs
    // 3_000_000 give p 1_000_000 and source 1_500_000. The end bound is inclusive.
    if (p > Sound.length(c)) return null
    return c.trimInUs + p
  }

  /** Appends a marker at work-clock [timeUs], clip-bound per [source], and
   *  raises the format version to at least 3. Null for a blank/overlong name,
   *  an out-of-range time, or a clip pick that maps to no source moment. */
  fun add(doc: Document, label: String, timeUs: Long, clipId: String? = null): Document? {
    if (timeUs !in 0..doc.animation.durationUs || label.isBlank() || label.length > 80) return null
    val src = source(doc, clipId, timeUs)
    // source() is also null for a null clipId, so only a named clip without a source moment is
    // refused. It never silently becomes an absolute marker.
    if (clipId != null && src == null) return null
    val ids = IdGen(doc.nextId)
    // The 80-character limit is checked before trimming, so surrounding spaces count toward it.
    val marker = CueMarker(ids.id("m"), label.trim(), timeUs, clipId, src)
    return doc.copy(
      formatVersion = maxOf(3, doc.formatVersion),
      animation = doc.animation.copy(markers = doc.animation.markers + marker),
      nextId = ids.next,
    )
  }

  /** Repositions a marker to a new work-clock time; when it is clip-bound,
   *  the source is recomputed from the new position (null when outside the
   *  clip -- refused). */
  fun move(doc: Document, id: String, timeUs: Long): Document? {
    val m = doc.animation.markers.find { it.id == id } ?: return null
    if (timeUs !in 0..doc.animation.durationUs) return null
    val src = source(doc, m.clipId, timeUs)
    if (m.clipId != null && src == null) return null
    val a = doc.animation
    return doc.copy(animation = a.copy(markers = a.markers.map {
      // timeUs is kept current for clip markers too, because unlink and detach fall back to it
      // when time() returns null.
      if (it.id == id) it.copy(timeUs = timeUs, sourceUs = src) else it
    }))
  }

  /** Freezes every marker of [clipId] as an absolute one at its current time,
   *  keeping its stored time when the current one can't be resolved. */
  fun unlink(doc: Document, clipId: String): Document {
    val a = doc.animation
    return doc.copy(animation = a.copy(markers = a.markers.map { m ->
      if (m.clipId != clipId) m else {
        val at = time(doc, m)
        m.copy(timeUs = at ?: m.timeUs, clipId = null, sourceUs = null)
      }
    }))
  }

  /** Turns one marker absolute at its current bar time, leaving every other
   *  marker untouched; keeps its stored time when the current one can't be
   *  resolved. */
  fun detach(doc: Document, id: String): Document {
    val a = doc.animation
    return doc.copy(animation = a.copy(markers = a.markers.map { m ->
      if (m.id != id) m else {
        val at = time(doc, m)
        m.copy(timeUs = at ?: m.timeUs, clipId = null, sourceUs = null)
      }
    }))
  }

  fun remove(doc: Document, id: String): Document {
    val a = doc.animation
    return doc.copy(animation = a.copy(markers = a.markers.filterNot { it.id == id }))
  }
}
