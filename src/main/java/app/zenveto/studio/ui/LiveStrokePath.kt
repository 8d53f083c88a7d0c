package app.zenveto.studio.ui

import android.graphics.Path
import app.zenveto.core.geom.Vec2

/** Incrementally resolves a stroke's points to a Path each frame.
 * Reused across draws: [path] is reset and rebuilt when the stroke id changes
 * or the points list shrinks (both invalidate the path). Otherwise only the
 * newly-arrived tail points are appended via lineTo. */
class LiveStrokePath {
    private val path = Path()
    /**
     * Number of points already added to path.
     */
    private var consumed = 0
    private var lastStrokeId: Long? = null

    /** Returns the resolved Path for [points]. The same instance is reused
     * across calls, so callers should not hold on to it between frames. */
    fun update(points: List<Vec2>, strokeId: Long): Path {
        // A shorter list means points were removed, so the drawn segments no longer match and must
        // be rebuilt.
        val needsRebuild = lastStrokeId == null || lastStrokeId != strokeId || points.size < consumed
        if (needsRebuild) {
            path.reset()
            consumed = 0
            lastStrokeId = strokeId
        }
        // After a rebuild consumed is 0, so point 0 starts the path with moveTo. An empty list
        // leaves an empty path.
        for (i in consumed until points.size) {
            val p = points[i]
            val x = p.x.toFloat()
            val y = p.y.toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        consumed = points.size
        return path
    }
}
