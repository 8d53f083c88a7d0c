/*
 * Computes a body's height above a floor at any time in closed form, without stepping through
 * time. firstHit gives the time of the first impact. sample uses it to choose between the opening
 * parabola, endless equal hops for restitution 1, or the shrinking hops of a geometric series. It
 * returns the height, the impact count and whether motion has stopped.
 */
package app.zenveto.core.anim

import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Closed-form one-axis bouncer with a constant restitution. Each bounce's speed
 * scales by the restitution, so the flight times form a geometric series.
 */
object FloorBounce {
    data class Sample(val y: Double, val impacts: Int, val settled: Boolean)

    fun firstHit(vy: Double, g: Double, d: Double): Double {
        val speed = hypot(vy, sqrt(2.0 * g * d))
        return if (vy >= 0.0) {
            // For downward vy, 2d/(speed+vy) equals (speed−vy)/g because (speed−vy)(speed+vy) =
            // 2gd; for example, vy = 0, g = 2, d = 1 gives 1 s. The guard returns 0 when speed and
            // vy are both 0.
            if (speed + vy == 0.0) 0.0 else 2.0 * d / (speed + vy)
        } else (speed - vy) / g
    }

    fun sample(seconds: Double, velocityY: Double, gravity: Double, floorDistance: Double, restitution: Double): Sample {
        require(seconds.isFinite() && seconds >= 0.0 && velocityY.isFinite() && gravity.isFinite() &&
            gravity > 0.0 && floorDistance.isFinite() && floorDistance >= 0.0 &&
            restitution.isFinite() && restitution in 0.0..1.0)
        val t0 = firstHit(velocityY, gravity, floorDistance)
        val v0 = hypot(velocityY, sqrt(2.0 * gravity * floorDistance))
        require(t0.isFinite() && v0.isFinite())
        if (seconds < t0) return Sample(min(floorDistance, velocityY * seconds + 0.5 * gravity * seconds * seconds),
            0, settled = false)
        // With no rebound, the body stays on the floor from the first impact onward.
        if (restitution == 0.0 || v0 == 0.0) return Sample(floorDistance, 1, settled = true)
        val rem = seconds - t0
        val speed0 = v0 * restitution
        val flight = 2.0 * speed0 / gravity
        if (restitution == 1.0) {
            val cycles = floor(rem / flight)
            val local = rem % flight
            return Sample(min(floorDistance, floorDistance - speed0 * local + 0.5 * gravity * local * local),
                (1.0 + cycles).coerceAtMost(Int.MAX_VALUE.toDouble()).toInt(), settled = false)
        }
        // total is the sum of all hop times, flight·(1 + r + r² + …); once rem reaches it, the
        // body has settled.
        val total = flight / (1.0 - restitution)
        if (rem >= total) return Sample(floorDistance, Int.MAX_VALUE, settled = true)
        val logK = ln(restitution)
        // Hop n starts after total·(1 − rⁿ), so n = floor(ln(1 − rem/total)/ln r). For example, r
        // = 0.5, flight = 2, total = 4 and rem = 3 give n = 2, prior = 3 and local = 0.
        var n = floor(ln1p(-rem / total) / logK).toInt().coerceAtLeast(0)
        var prior = -expm1(n * logK) * total
        var speed = speed0 * exp(n * logK)
        var local = (rem - prior).coerceAtLeast(0.0)
        // Rounding in the logarithm can pick a hop one too early, leaving local past that hop's
        // airtime; moving on to the next hop corrects this.
        if (local > 2.0 * speed / gravity) {
            n++
            prior = -expm1(n * logK) * total
            speed = speed0 * exp(n * logK)
            local = (rem - prior).coerceAtLeast(0.0)
        }
        // The impact count is n + 1 because the first floor contact comes before hop 0.
        return Sample(min(floorDistance, floorDistance - speed * local + 0.5 * gravity * local * local), n + 1, false)
    }
}
