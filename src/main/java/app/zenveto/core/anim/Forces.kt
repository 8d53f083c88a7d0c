/*
 * Computes closed-form displacements for motion effects under constant acceleration, linear drag
 * and a sinusoidal horizontal gust. displacement gates each effect through valid and clips elapsed
 * time to the duration. It then sums ballistic on both axes and adds gust only on x. Both helpers
 * share the drag k, and any non-finite result falls back to zero.
 */
package app.zenveto.core.anim

import app.zenveto.core.geom.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.expm1
import kotlin.math.sin

object Forces {
    /**
     * Rejects blank ids, durations outside 1 µs to 60 s, an end time that would overflow a Long,
     * non-finite values and magnitudes over 10,000; a null floor passes because the let yields
     * null, which is not false.
     */
    fun valid(e: MotionEffect): Boolean =
        e.id.isNotBlank() && e.targetId.isNotBlank() && e.startUs >= 0L &&
            e.durationUs in 1..60_000_000L && e.startUs <= Long.MAX_VALUE - e.durationUs &&
            listOf(e.velocityX, e.velocityY, e.gravity, e.windX, e.windY, e.drag, e.gustAmplitude, e.gustHz, e.gustPhase).all { it.isFinite() } &&
            listOf(e.velocityX.absoluteValue, e.velocityY.absoluteValue, e.gravity.absoluteValue, e.windX.absoluteValue, e.windY.absoluteValue, e.gustAmplitude.absoluteValue).all { it <= 10_000.0 } &&
            e.drag in 0.0..20.0 && e.gustHz in 0.05..4.0 && e.gustPhase.absoluteValue <= 100.0 &&
            e.amplitude.isFinite() && e.amplitude.absoluteValue <= 10_000.0 &&
            e.frequency.isFinite() && e.frequency in 0.05..4.0 &&
            e.damping.isFinite() && e.damping in 0.0..20.0 &&
            // A floor contact also needs a downward net acceleration, no drag and a Forces or Toss preset
            e.floor?.let {
                it.distance.isFinite() && it.distance in 1.0..10_000.0 && it.restitution.isFinite() && it.restitution in 0.0..0.95 && it.friction.isFinite() && it.friction in 0.0..1.0 &&
                    e.gravity + e.windY > 0.0 && e.drag == 0.0 &&
                    e.preset in setOf(MotionPreset.Forces, MotionPreset.Toss)
            } != false

    fun displacement(e: MotionEffect, timeUs: Long): Vec2 {
        if (!e.enabled || !valid(e) || timeUs <= e.startUs) return Vec2.ZERO
        // After the duration ends, time stays at durationUs, so the offset freezes at its final
        // value.
        val clipped = (timeUs - e.startUs).coerceAtMost(e.durationUs)
        val elapsed = clipped / 1_000_000.0
        if (elapsed <= 0.0) return Vec2.ZERO
        val k = e.drag
        val omega = 2.0 * PI * e.gustHz
        val phi = e.gustPhase
        val A = e.gustAmplitude
        val ax = e.windX
        val dx = ballistic(e.velocityX, ax, k, elapsed) + gust(A, omega, phi, k, elapsed)
        val ay = e.gravity + e.windY
        val dy = ballistic(e.velocityY, ay, k, elapsed)
        return Vec2(dx, dy).let { if (it.isFinite()) it else Vec2.ZERO }
    }

    /**
     * Position under drag k is v·t·φ1(kt) + a·t²·φ2(kt), with φ1 = (1−e^−x)/x and φ2 =
     * (x−(1−e^−x))/x²; for k=1 and t=1, φ1≈0.632 and φ2≈0.368.
     */
    internal fun ballistic(v: Double, accel: Double, k: Double, elapsed: Double): Double {
        if (k == 0.0) return v * elapsed + accel * elapsed * elapsed * 0.5
        val x = k * elapsed
        val phi1: Double
        val phi2: Double
        // For tiny x, Taylor series avoid dividing near-cancelled differences by x and x².
        if (abs(x) < 0.001) {
            phi1 = 1.0 + x * (-0.5 + x * (0.16666666666666666 + x * (-0.041666666666666664 +
                x * (0.008333333333333333 - x / 720.0))))
            phi2 = 0.5 + x * (-0.16666666666666666 + x * (0.041666666666666664 +
                x * (-0.008333333333333333 + x * (0.001388888888888889 - x / 5040.0))))
        } else {
            val expm1 = -expm1(-x)
            phi1 = expm1 / x
            phi2 = (x - expm1) / (x * x)
        }
        return v * elapsed * phi1 + accel * elapsed * elapsed * phi2
    }

    /**
     * Displacement from rest under acceleration A·sin(ωt+φ): a steady periodic part minus a
     * decaying term from vp0, the steady velocity at t=0; with no drag it is the plain double
     * integral.
     */
    internal fun gust(A: Double, omega: Double, phi: Double, k: Double, elapsed: Double): Double {
        if (A == 0.0 || omega <= 0.0) return 0.0
        val s = sin(omega * elapsed + phi)
        val c = cos(omega * elapsed + phi)
        val phase = sin(phi)
        val cos0 = cos(phi)
        if (k == 0.0) return A * ((cos0 * elapsed / omega) - ((s - phase) / (omega * omega)))
        val denom = k * k + omega * omega
        val vp0 = A / denom * (k * phase - omega * cos0)
        val steady = A / denom * (k / omega * (cos0 - c) - (s - phase))
        val transient = -expm1(-k * elapsed) * vp0 / k
        return steady - transient
    }
}
