/*
 * Turns a MotionEffect into a per-frame Pose and checks when its floor simulation may run. pose
 * caps elapsed time at the effect's duration. It takes a base displacement from Forces, or from
 * floorOffset when a floor is set, and adds the preset's damped oscillation on top. floorOffset
 * pairs the closed-form vertical bounce from FloorBounce with a stepwise horizontal integration
 * that follows the same impact times. floorEligible and blocksGeometryDriver walk the document
 * tree for other animation sources in a floor target's subtree.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Vec2
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object EffectPhysics {
    /** One frame's rigid motion: offset, rotation in radians and scale factors. */
    data class Pose(
        val offset: Vec2 = Vec2.ZERO,
        val rotation: Double = 0.0,
        val scaleX: Double = 1.0,
        val scaleY: Double = 1.0,
    )

    /** Floor simulation applies only when nothing else animates the target's subtree. */
    fun floorEligible(doc: Document, e: MotionEffect): Boolean {
        /**
         * A disabled effect or one without a floor counts as eligible, but a floor effect whose
         * target no longer resolves does not.
         */
        if (e.floor == null || !e.enabled) return true
        val node = find(doc, e.targetId) ?: return false
        /**
         * ids holds the target and every descendant, so tracks, attachments, shapes and effects on
         * any child also block the floor.
         */
        val ids = Tree.walk(listOf(node)).map { it.id }.toSet()
        return Tree.walk(listOf(node)).none { it is FrameSequenceNode } &&
            doc.animation.weather.none { it.targetId == node.id } &&
            doc.animation.attachments.none { it.targetId in ids } &&
            // Opacity, color and already baked tracks don't block the floor.
            doc.animation.tracks.none {
                it.targetId in ids && it.property !in listOf(
                    AnimProperty.Opacity,
                    AnimProperty.FillColor,
                    AnimProperty.StrokeColor,
                ) &&
                    it.id !in e.bakedTrackIds
            } &&
            doc.animation.shapes.none { it.targetId in ids } &&
            doc.animation.effects.none { it.id != e.id && it.enabled && it.targetId in ids }
    }

    /** True when the node lies in the subtree of an enabled floor effect's target. */
    fun blocksGeometryDriver(doc: Document, id: String): Boolean =
        doc.animation.effects.any { e ->
            if (!e.enabled || e.floor == null) return@any false
            find(doc, e.targetId)?.let { root ->
                Tree.walk(listOf(root)).any { it.id == id }
            } ?: false
        }

    fun pose(e: MotionEffect, timeUs: Long): Pose {
        if (!e.enabled || !Forces.valid(e) || timeUs <= e.startUs) return Pose()
        // Elapsed microseconds are capped at durationUs and converted to seconds; for example,
        // 2_500_000 µs past start with a 2 s duration gives t = 2.0.
        val t = ((timeUs - e.startUs).coerceAtMost(e.durationUs) / 1_000_000.0)
        val floor = e.floor
        val displacement = if (floor == null) Forces.displacement(e, timeUs) else floorOffset(e, t)
        val w = 2.0 * PI * e.frequency
        // decay scales every oscillating preset below, and damping 0 (the Float default) leaves
        // the oscillation undamped.
        val decay = exp(-e.damping * t)
        return when (e.preset) {
            MotionPreset.Forces, MotionPreset.Toss -> Pose(offset = displacement)
            MotionPreset.Float -> Pose(offset = displacement + Vec2(0.0, e.amplitude * sin(w * t) * decay))
            MotionPreset.Swing -> Pose(offset = displacement, rotation = Math.toRadians(e.amplitude) * sin(w * t) * decay)
            MotionPreset.Wobble -> {
                // Clamping to ±0.8 keeps both scale factors between 0.2 and 1.8, and they move in
                // opposite directions, so one axis stretches while the other squashes.
                val s = (e.amplitude / 100.0).coerceIn(-0.8, 0.8) * sin(w * t) * decay
                Pose(offset = displacement, scaleX = 1.0 + s, scaleY = 1.0 - s)
            }
            MotionPreset.Overshoot -> {
                // Damping selects the underdamped spring's damping ratio.
                val z = (e.damping / 10.0).coerceIn(0.05, 0.95)
                val wd = w * sqrt(1.0 - z * z)
                // This is the unit step response of an underdamped second-order system: 0 at t =
                // 0, rising past 1 and settling at 1, so the x offset overshoots amplitude and
                // then comes to rest on it.
                val step = 1.0 - exp(-z * w * t) * (cos(wd * t) + z / sqrt(1.0 - z * z) * sin(wd * t))
                Pose(offset = displacement + Vec2(e.amplitude * step, 0.0))
            }
        }
    }

    private fun floorOffset(e: MotionEffect, t: Double): Vec2 {
        val floor = e.floor!!
        val g = e.gravity + e.windY
        val sample = FloorBounce.sample(t, e.velocityY, g, floor.distance, floor.restitution)
        val firstHit = FloorBounce.firstHit(e.velocityY, g, floor.distance)
        val w = 2.0 * PI * e.gustHz
        var at = 0.0
        // Single-element arrays hold the horizontal position and velocity that the local integrate
        // updates in place. at is the time already integrated, which keeps the gust phase
        // continuous across steps.
        val x = DoubleArray(1)
        val vx = DoubleArray(1)
        vx[0] = e.velocityX
        fun integrate(dt: Double, drag: Double = 0.0) {
            if (dt <= 0.0) return
            val phase = e.gustPhase + at * w
            // The velocity update below integrates A·sin(phase + w·s) over the step, which gives
            // A(cos(phase) − cos(phase + w·dt))/w.
            x[0] += Forces.ballistic(vx[0], e.windX, drag, dt) +
                Forces.gust(e.gustAmplitude, w, phase, drag, dt)
            // Without a gust frequency the gust acceleration stays constant over the step.
            if (drag == 0.0) vx[0] += e.windX * dt +
                if (w == 0.0) e.gustAmplitude * sin(phase) * dt
                else e.gustAmplitude * (cos(phase) - cos(phase + w * dt)) / w
            at += dt
        }
        integrate(min(t, firstHit))
        if (t <= firstHit) return Vec2(x[0], sample.y)

        // hypot(vy, sqrt(2gd)) is the impact speed sqrt(vy² + 2gd). Times restitution it becomes
        // the rebound speed, and 2·speed/g is that hop's airtime, matching the hops
        // FloorBounce.sample uses.
        var speed = hypot(e.velocityY, sqrt(2.0 * g * floor.distance)) * floor.restitution
        vx[0] *= 1.0 - floor.friction
        var flight = 2.0 * speed / g
        var impacts = 0
        // Cap the bounce count so the loop always ends.
        while (at < t && flight > 1.0e-7 && impacts < 512) {
            val dt = min(t - at, flight)
            integrate(dt)
            // A step shorter than the full hop means t falls mid-air, so the horizontal walk stops
            // there.
            if (dt < flight) return Vec2(x[0], sample.y)
            vx[0] *= 1.0 - floor.friction
            speed *= floor.restitution
            flight = 2.0 * speed / g
            impacts++
        }
        // Once hops become negligibly short or the impact cap is reached, the remaining time
        // slides along the floor with drag scaled from friction.
        integrate(t - at, drag = floor.friction * 8.0)
        return Vec2(x[0], sample.y)
    }

    /**
     * Resets every force, wind, gust and oscillation field to the preset's defaults and clears the
     * floor. Only Toss gets an initial velocity: upward with negative y, and with 480 gravity.
     */
    fun preset(e: MotionEffect, p: MotionPreset): MotionEffect = e.copy(
        preset = p, velocityX = if (p == MotionPreset.Toss) 100.0 else 0.0,
        velocityY = if (p == MotionPreset.Toss) -240.0 else 0.0,
        gravity = when (p) { MotionPreset.Toss -> 480.0; MotionPreset.Forces -> 240.0; else -> 0.0 },
        windX = 0.0, windY = 0.0, gustAmplitude = 0.0, gustHz = 0.5,
        frequency = 1.0, amplitude = when (p) { MotionPreset.Wobble -> 18.0; MotionPreset.Swing -> 24.0; else -> 40.0 },
        damping = when (p) { MotionPreset.Float -> 0.0; else -> 3.0 }, floor = null,
    )
}
