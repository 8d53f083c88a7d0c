package app.zenveto.core.path

import app.zenveto.core.geom.Vec2

/**
 * Чистое ядро pen-инструмента. Coords — в переданном пространстве,
 * масштаб здесь не нужен: пороги передаются вызывающим кодом.
 */

object Pen {

    /**
     * Добавить якорь на [p] в [draft].
     *
     * [draft] == null — создаём новый незамкнутый контур.
     * Новый якорь — Corner без хэндлов.
     */
    fun add(draft: Contour?, p: Vec2, ids: IdGen): Contour {
        // A fresh contour id is taken only when there is no draft.
        val d = draft ?: Contour(ids.contour(), emptyList(), closed = false)
        return d.copy(
            anchors = d.anchors + Anchor(ids.anchor(), p, kind = NodeKind.Corner)
        )
    }

    /**
     * Pull: вытянуть хэндлы последнего якоря. |to − p| < [minLength] → Corner
     * (хэндлы нулевые). Иначе outH = to − p, inH = −outH, Symmetric.
     */
    fun pull(draft: Contour, to: Vec2, minLength: Double): Contour {
        // An empty draft is returned unchanged.
        val last = draft.anchors.lastOrNull() ?: return draft
        val h = to - last.p
        // Example: last at (0, 0) and to at (3, 4) give |h| = 5. With minLength 6 the anchor
        // becomes a Corner, otherwise outH = (3, 4) and inH = (-3, -4).
        val updated = if (h.length < minLength) {
            last.copy(inH = Vec2.ZERO, outH = Vec2.ZERO, kind = NodeKind.Corner)
        } else {
            last.copy(inH = -h, outH = h, kind = NodeKind.Symmetric)
        }
        return draft.copy(anchors = draft.anchors.dropLast(1) + updated)
    }

    /**
     * Замкнуть ли: клик не дальше [tolerance] от первого якоря, если контур
     * можно замкнуть.
     */
    fun closesAt(draft: Contour?, p: Vec2, tolerance: Double): Boolean {
        if (draft == null || !canClose(draft)) return false
        // A click at exactly the tolerance distance still closes the contour.
        return draft.anchors.first().p.distanceTo(p) <= tolerance
    }

    /** Можно ли замкнуть контур: от 3 якорей, или 2 якоря, если у какого-то есть ненулевой хэндл. */
    fun canClose(draft: Contour): Boolean =
        draft.anchors.size >= 3 ||
            (draft.anchors.size == 2 && draft.anchors.any { !it.inH.isZero() || !it.outH.isZero() })

    /**
     * Backspace: убрать последний якорь. null — если якорь был единственным.
     */
    fun removeLast(draft: Contour): Contour? {
        // Also returns null for an empty draft.
        if (draft.anchors.size <= 1) return null
        return draft.copy(anchors = draft.anchors.dropLast(1))
    }

    /**
     * Завершить драфт (меньше 2 якорей → null). [close] → draft.closed true
     * (null, если замкнуть нельзя). Иначе → незамкнутый контур без внешних
     * хэндлов на концах.
     */
    fun finish(draft: Contour?, close: Boolean): Contour? {
        if (draft == null || draft.anchors.size < 2) return null
        if (close) {
            if (!canClose(draft)) return null
            return draft.copy(closed = true)
        } else {
            // открытый путь — обнулить внешние хэндлы на концах.
            val a = draft.anchors.toMutableList()
            // The size is at least 2 here, so the first and last anchors are different entries.
            a[0] = a[0].copy(inH = Vec2.ZERO)
            a[a.lastIndex] = a[a.lastIndex].copy(outH = Vec2.ZERO)
            return draft.copy(anchors = a, closed = false)
        }
    }
}
