/*
 * Produces repeatable rain and snow particles for a document's weather effects and edits the
 * document's list of those effects. particles hashes each particle index with the effect seed to
 * get fixed start points, speeds and sizes. It then moves them by elapsed time and wraps them
 * inside a padded box, so the same time always gives the same frame. geometry draws one particle
 * as a circle for snow or as a tilted line otherwise. add and put return a new Document, or null
 * when a check or the MAX_TOTAL particle budget fails.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Deterministic particle geometry for document-native rain and snow. */
object Weather65 {

    /**
     * Upper limit on the summed count of all weather effects in one document, checked by add and
     * put.
     */
    const val MAX_TOTAL = 320

    data class Particle(val position: Vec2, val length: Double, val radius: Double, val tilt: Double)

    /**
     * Range checks shared by particles, add and put; a count of 0, a size of 25.0 or a NaN speed
     * each fails.
     */
    fun valid(e: WeatherEffect65): Boolean = e.startUs >= 0 && e.durationUs in 1..60_000_000 && e.count in 1..128 &&
        e.size.isFinite() && e.size in 0.5..20.0 && e.speed.isFinite() && e.speed in 1.0..2_000.0 &&
        e.wind.isFinite() && e.wind.absoluteValue <= 2_000.0 && e.gust.isFinite() && e.gust in 0.0..300.0

    /** Hashes index, seed and salt to a value in [0, 1]. */
    private fun unit(i: Int, seed: Int, salt: Int): Double {
        // The Long literals make the products Long, so large index or seed values do not wrap at
        // Int width.
        var x = i * 73_244_475L + seed * 295_559_667L + salt
        x = ((x ushr 16) xor x) * 73_244_475L
        x = (x ushr 16) xor x
        // Masking keeps the low 31 bits, so the quotient lies between 0 and 1 inclusive.
        return (x and 0x7fff_ffffL) / 2_147_483_647.0
    }

    /**
     * The second remainder maps negative values into range: wrap(-10.0, 100.0) gives 90.0.
     */
    private fun wrap(v: Double, span: Double): Double = ((v % span) + span) % span

    fun particles(
        e: WeatherEffect65,
        timeUs: Long,
        width: Double,
        height: Double,
    ): List<Particle> {
        // Both ends of startUs..startUs+durationUs are inclusive; any other time yields no
        // particles.
        if (!e.enabled || !valid(e) || !width.isFinite() || !height.isFinite() || width <= 0 || height <= 0 ||
            timeUs !in e.startUs..(e.startUs + e.durationUs)
        ) {
            return emptyList()
        }
        val t = (timeUs - e.startUs) / 1_000_000.0
        // Particles wrap over a box wider than the view by this margin on each side, so they leave
        // and re-enter out of sight; size 2.0 gives 42.0.
        val margin = 32.0 + e.size * 5.0
        return List(e.count) { i ->
            val u = unit(i, e.seed, 1)
            val v = unit(i, e.seed, 2)
            val phase = unit(i, e.seed, 3) * 2.0 * PI
            // Each particle falls at 0.75 to 1.25 times speed.
            val velocity = e.speed * (0.75 + unit(i, e.seed, 4) * 0.5)
            // Snow sways twice as fast with full gust amplitude, while rain sways at a quarter of
            // it.
            val sway = if (e.kind == WeatherKind65.Snow) {
                sin(t * 1.4 + phase) * e.gust
            } else {
                sin(t * 0.7 + phase) * e.gust * 0.25
            }
            val w = width + margin * 2.0
            val h = height + margin * 2.0
            val position = Vec2(
                x = wrap(u * w + e.wind * t + sway, w) - margin,
                y = wrap(v * h + velocity * t, h) - margin,
            )
            Particle(
                position = position,
                length = if (e.kind == WeatherKind65.Rain) e.size * 5.0 else e.size,
                radius = e.size * (0.7 + unit(i, e.seed, 5) * 0.6),
                tilt = atan2(e.wind, velocity),
            )
        }
    }

    fun geometry(e: WeatherEffect65, p: Particle, index: Int): PathGeometry {
        val ids = IdGen(1L, "${e.id}.$index.")
        return if (e.kind == WeatherKind65.Snow) {
            PathGeometry.of(Primitives.circle(p.position, p.radius, ids))
        } else {
            // Tilt is measured from the y axis, so sin gives the x step and cos the y step; with
            // no wind the line runs straight along +y.
            val end = p.position + Vec2(sin(p.tilt) * p.length, cos(p.tilt) * p.length)
            PathGeometry.of(Primitives.line(p.position, end, ids))
        }
    }

    fun add(doc: Document, kind: WeatherKind65, name: String): Document? {
        // Adds 48 to the existing counts before the MAX_TOTAL check, and at most 8 effects are
        // allowed.
        val total = doc.animation.weather.sumOf { it.count } + 48
        if (doc.animation.weather.size >= 8 || total > MAX_TOTAL) return null
        val ids = IdGen(doc.nextId)
        val layer = ids.node()
        val effect = WeatherEffect65(
            id = ids.id("weather"),
            targetId = layer,
            kind = kind,
            durationUs = doc.animation.durationUs.coerceAtMost(60_000_000),
            size = if (kind == WeatherKind65.Snow) 3.0 else 2.0,
            speed = if (kind == WeatherKind65.Snow) 60.0 else 320.0,
        )
        if (!valid(effect)) return null
        // nextId takes ids.next so later allocations skip the ids used here; formatVersion rises
        // to at least 4 and never drops.
        return doc.copy(
            formatVersion = maxOf(4, doc.formatVersion),
            nodes = doc.nodes + GroupNode(layer, name, emptyList()),
            animation = doc.animation.copy(weather = doc.animation.weather + effect),
            nextId = ids.next,
        )
    }

    fun put(doc: Document, e: WeatherEffect65): Document? {
        // For example, with a 10 s animation and a 8 s start, durationUs may be at most 2 s.
        if (!valid(e) || find(doc, e.targetId) !is GroupNode || Tree.isLocked(doc.nodes, e.targetId) ||
            Tree.isHidden(doc.nodes, e.targetId) || e.startUs > doc.animation.durationUs ||
            e.durationUs > doc.animation.durationUs - e.startUs
        ) {
            return null
        }
        // Leaving out the old entry counts the replaced effect only once; an unknown id is
        // rejected because put only replaces.
        val others = doc.animation.weather.filterNot { it.id == e.id }
        if (others.sumOf { it.count } + e.count > MAX_TOTAL || doc.animation.weather.none { it.id == e.id }) {
            return null
        }
        return doc.copy(
            formatVersion = maxOf(4, doc.formatVersion),
            animation = doc.animation.copy(weather = doc.animation.weather.map { if (it.id == e.id) e else it }),
        )
    }
}
