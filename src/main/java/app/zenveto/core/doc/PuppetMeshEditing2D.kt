/*
 * Stores a grid's vertex offsets row by row, with columns+1 entries per row, and treats an empty
 * list as an all-zero grid. The move and mirror methods check the mesh with valid and return
 * edited copies. The displace and displacement methods bilinearly interpolate the four corner
 * offsets around a normalized (u, v) point.
 */
package app.zenveto.core.doc

import kotlin.math.floor

/** 对变形网格执行交互编辑，返回不可变副本。 */
object PuppetMeshEditing2D {
    /** 网格可有限解码、可安全采样，并限制细分密度和局部移动范围。 */
    fun valid(m: PuppetMeshEdit2D): Boolean =
        m.columns in 1..16 && m.rows in 1..24 &&
            (m.offsets.isEmpty() || m.offsets.size == (m.columns + 1) * (m.rows + 1)) &&
            m.offsets.all {
                it.x.isFinite() && it.y.isFinite() &&
                    it.x in -0.5f..0.5f && it.y in -0.5f..0.5f
            }

    /**
     * An index with no stored entry reads as a zero offset instead of throwing, so an empty list
     * samples as flat.
     */
    fun offset(m: PuppetMeshEdit2D, i: Int): PuppetMeshOffset2D =
        m.offsets.getOrElse(i) { PuppetMeshOffset2D() }

    fun move(m: PuppetMeshEdit2D, i: Int, dx: Float, dy: Float): PuppetMeshEdit2D {
        // The index must name a grid vertex, for example 0..11 for 2 columns and 3 rows.
        require(valid(m) && i in 0 until (m.columns + 1) * (m.rows + 1) &&
            dx.isFinite() && dy.isFinite())
        // An empty list is expanded to a full zero grid first so that index i exists.
        val values = if (m.offsets.isEmpty()) {
            MutableList((m.columns + 1) * (m.rows + 1)) { PuppetMeshOffset2D() }
        } else {
            m.offsets.toMutableList()
        }
        val v = values[i]
        // The sum is clamped so the edited mesh still passes valid.
        values[i] = PuppetMeshOffset2D(
            (v.x + dx).coerceIn(-.5f, .5f),
            (v.y + dy).coerceIn(-.5f, .5f)
        )
        return m.copy(offsets = values)
    }

    /** 沿竖直中线左右镜像：交换每行的列顺序并取反 X 分量。 */
    fun mirror(m: PuppetMeshEdit2D): PuppetMeshEdit2D {
        require(valid(m))
        // An all-zero grid mirrors to itself.
        if (m.offsets.isEmpty()) return m
        return m.copy(offsets = List(m.offsets.size) { n ->
            val c = n % (m.columns + 1)
            val r = n / (m.columns + 1)
            // Column c reads column columns−c of the same row, so with 2 columns, columns 0 and 2
            // swap and column 1 stays in place.
            offset(m, r * (m.columns + 1) + m.columns - c).let {
                PuppetMeshOffset2D(-it.x, it.y)
            }
        })
    }

    /** 以四边形双线性插值累加位移。 */
    fun displace(
        m: PuppetMeshEdit2D,
        u: Float,
        v: Float,
        width: Float,
        height: Float,
        out: FloatArray,
        index: Int
    ) {
        if (m.offsets.isEmpty()) return
        val fx = u.coerceIn(0f, 1f) * m.columns
        val fy = v.coerceIn(0f, 1f) * m.rows
        // Clamping keeps u=1 in the last cell: with 4 columns, fx=4 gives c=3 and tx=1.
        val c = floor(fx).toInt().coerceAtMost(m.columns - 1)
        val r = floor(fy).toInt().coerceAtMost(m.rows - 1)
        val tx = fx - c
        val ty = fy - r
        val p00 = m.offsets[r * (m.columns + 1) + c]
        val p10 = m.offsets[r * (m.columns + 1) + c + 1]
        val p01 = m.offsets[(r + 1) * (m.columns + 1) + c]
        val p11 = m.offsets[(r + 1) * (m.columns + 1) + c + 1]
        fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
        // The results are added, not assigned, into out[index] for x and out[index+1] for y.
        out[index] += (lerp(p00.x, p10.x, tx) * (1 - ty) + lerp(p01.x, p11.x, tx) * ty) * width
        out[index + 1] += (lerp(p00.y, p10.y, tx) * (1 - ty) + lerp(p01.y, p11.y, tx) * ty) * height
    }

    fun displacement(m: PuppetMeshEdit2D, u: Float, v: Float): PuppetMeshOffset2D {
        if (m.offsets.isEmpty()) return PuppetMeshOffset2D()
        val fx = u.coerceIn(0f, 1f) * m.columns
        val fy = v.coerceIn(0f, 1f) * m.rows
        val c = floor(fx).toInt().coerceAtMost(m.columns - 1)
        val r = floor(fy).toInt().coerceAtMost(m.rows - 1)
        val tx = fx - c
        val ty = fy - r
        // Reading through offset means a missing corner counts as zero.
        val p00 = offset(m, r * (m.columns + 1) + c)
        val p10 = offset(m, r * (m.columns + 1) + c + 1)
        val p01 = offset(m, (r + 1) * (m.columns + 1) + c)
        val p11 = offset(m, (r + 1) * (m.columns + 1) + c + 1)
        fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
        return PuppetMeshOffset2D(
            lerp(p00.x, p10.x, tx) * (1 - ty) + lerp(p01.x, p11.x, tx) * ty,
            lerp(p00.y, p10.y, tx) * (1 - ty) + lerp(p01.y, p11.y, tx) * ty
        )
    }
}
