package app.zenveto.core.anim

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Timing curve between two keys: a cubic Bézier from (0,0) to (1,1) with control points
 * (x1,y1) and (x2,y2), as in CSS `cubic-bezier`. The named kinds start from their usual points;
 * y may leave 0..1 for overshoot.
 */
@Serializable
data class Easing(
    val kind: EasingKind,
    val x1: Double = preset(kind)[0],
    val y1: Double = preset(kind)[1],
    val x2: Double = preset(kind)[2],
    val y2: Double = preset(kind)[3],
) {
    /** Eased progress for linear progress [t] (clamped to 0..1). */
    fun apply(t: Double): Double {
        val u = t.coerceIn(0.0, 1.0)
        if (kind == EasingKind.Linear) return u
        val s = solveX(u)
        return bezier(s, y1, y2)
    }

    private fun solveX(x: Double): Double {
        // Newton first, bisection as the fallback; x(s) is monotone for x1, x2 in 0..1.
        var s = x
        repeat(8) {
            val err = bezier(s, x1, x2) - x
            if (abs(err) < 1e-9) return s
            val d = derivative(s, x1, x2)
            if (abs(d) < 1e-9) return@repeat
            s = (s - err / d).coerceIn(0.0, 1.0)
        }
        var lo = 0.0
        var hi = 1.0
        s = x
        repeat(60) {
            val v = bezier(s, x1, x2)
            if (abs(v - x) < 1e-9) return s
            if (v < x) lo = s else hi = s
            s = (lo + hi) / 2
        }
        return s
    }

    companion object {
        val LINEAR = Easing(EasingKind.Linear)
        val EASE_IN_OUT = Easing(EasingKind.EaseInOut)

        private fun preset(kind: EasingKind): DoubleArray = when (kind) {
            EasingKind.Linear -> doubleArrayOf(0.0, 0.0, 1.0, 1.0)
            EasingKind.EaseIn -> doubleArrayOf(0.42, 0.0, 1.0, 1.0)
            EasingKind.EaseOut -> doubleArrayOf(0.0, 0.0, 0.58, 1.0)
            EasingKind.EaseInOut, EasingKind.Bezier -> doubleArrayOf(0.42, 0.0, 0.58, 1.0)
        }

        /** One coordinate of the curve with end points 0 and 1. */
        private fun bezier(s: Double, p1: Double, p2: Double): Double {
            val m = 1 - s
            return 3 * m * m * s * p1 + 3 * m * s * s * p2 + s * s * s
        }

        private fun derivative(s: Double, p1: Double, p2: Double): Double {
            val m = 1 - s
            return 3 * m * m * p1 + 6 * m * s * (p2 - p1) + 3 * s * s * (1 - p2)
        }
    }
}
