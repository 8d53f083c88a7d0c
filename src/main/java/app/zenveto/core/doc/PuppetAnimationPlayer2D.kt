/*
 * Samples a 2D puppet clip at a fractional frame and returns a pose. pose first checks the whole
 * clip with valid. Outside the key range it returns the first or last key's pose. Otherwise it
 * finds the surrounding pair of keys and blends every pose channel using the left key's
 * interpolation mode, then passes the result through PuppetMesh2D.sanitize.
 */
package app.zenveto.core.doc

import kotlin.math.abs

object PuppetAnimationPlayer2D {
    fun valid(animation: PuppetAnimation2D): Boolean =
        PuppetParameters2D.animationValid(animation) &&
            PuppetDeformerAnimation2D.valid(animation) &&
            animation.fps in 1..120 &&
            animation.endFrame in 1..100_000 &&
            animation.keys.size <= 2_000 &&
            animation.keys.zipWithNext().all { (left, right) -> left.frame < right.frame } &&
            animation.keys.all { it.frame in 0..animation.endFrame && it.pose.finite() }

    /**
     * The abs check rejects NaN and infinities because comparisons with NaN are false, and the
     * pose must also come back unchanged from sanitize.
     */
    private fun PuppetPose2D.finite(): Boolean =
        listOf(headX, headY, headZ, leftEye, rightEye, mouthOpen, smile)
            .all { abs(it) <= Float.MAX_VALUE } &&
            this == PuppetMesh2D.sanitize(this)

    fun pose(
        animation: PuppetAnimation2D,
        frame: Float,
        fallback: PuppetPose2D = PuppetPose2D(),
    ): PuppetPose2D {
        require(valid(animation)) { "Invalid animation" }
        require(abs(frame) <= Float.MAX_VALUE) { "Invalid frame" }
        val keys = animation.keys
        if (keys.isEmpty()) return PuppetMesh2D.sanitize(fallback)
        if (frame <= keys.first().frame) return keys.first().pose
        if (frame >= keys.last().frame) return keys.last().pose
        // Frame lies strictly between the first and last key frames, and valid requires key frames
        // to strictly increase, so index is at least 1.
        val index = keys.indexOfFirst { it.frame > frame }
        val left = keys[index - 1]
        val right = keys[index]
        if (frame == left.frame.toFloat()) return left.pose
        // For keys at 10 and 20, frame 15 gives a fraction of 0.5.
        val fraction =
            ((frame - left.frame) / (right.frame - left.frame)).coerceIn(0f, 1f)
        val amount = when (left.interpolation) {
            PuppetInterpolation2D.Step -> 0f
            PuppetInterpolation2D.Linear -> fraction
            // Smoothstep: a fraction of 0.25 gives 0.15625, while 0 and 1 map to themselves.
            PuppetInterpolation2D.Ease ->
                fraction * fraction * (3f - 2f * fraction)
            PuppetInterpolation2D.InverseStep -> 1f
        }
        val l = left.pose
        val r = right.pose
        return PuppetMesh2D.sanitize(
            PuppetPose2D(
                lerp(amount, l.headX, r.headX),
                lerp(amount, l.headY, r.headY),
                lerp(amount, l.headZ, r.headZ),
                lerp(amount, l.leftEye, r.leftEye),
                lerp(amount, l.rightEye, r.rightEye),
                lerp(amount, l.mouthOpen, r.mouthOpen),
                lerp(amount, l.smile, r.smile),
            )
        )
    }

    private fun lerp(amount: Float, start: Float, end: Float): Float =
        start + (end - start) * amount
}
