/*
 * Keys edits keyframes as pure functions that take a Document and return a new one. record
 * converts a world-space matrix into parent-local TRS values for each element and writes the five
 * pose properties through Edits.setKey. snapshot and setValue write values one property at a time;
 * when a track is new they use poseAt and valueAt to find the anchor value for t=0. timesFor,
 * removeAt, moveAt, setEasingAt and easingAt all act on the tracks that tracksOf returns.
 * geometryAt and setShape read and rewrite animation.shapes directly.
 */
package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Transform
import app.zenveto.core.path.PathGeometry
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 关键帧工作流——纯函数，输入文档、返回新文档。
 *
 * - [record]：自动关键帧。拖动改位置/旋转/缩放时，把 5 个姿态属性组的值按**当前时间**
 *   写入关键帧（整体 pivot 变换 → TRS 拆解）。旋转取变换前后的最近等效增量，叠加到
 *   已有旋转关键值（无旋转轨道时叠加到当前角）上，防 360° 卷绕。新建轨道且当前时刻
 *   不在 t=0 时，先在 t=0 写一个旧值关键帧作锚。
 * - [timesFor]：该元素所有关键帧轨道（不含 GuideProgress）上出现过的关键时刻。
 * - [removeAt] / [moveAt] / [setEasingAt]：一个时刻上所有属性轨道一起删 / 拖 / 改缓动。
 */
object Keys {

  /** 自动关键帧属性组（pose = 位移 + 旋转 + 缩放）。 */
  val POSE = listOf(
    AnimProperty.PositionX, AnimProperty.PositionY, AnimProperty.Rotation,
    AnimProperty.ScaleX, AnimProperty.ScaleY,
  )

  /**
   * 姿态记录：[m] 是世界系变换；
   * 逐 id 换算到父局部系再 TRS 拆解取分量，按 [timeUs] 写关键点。
   */
  fun record(doc: Document, evaluator: Evaluator, ids: Collection<String>, timeUs: Long, m: Affine): Document {
    var d = doc
    // The scene is evaluated once from the input doc, so every id is measured against the state
    // before any edit, even as d collects new keys.
    val scene = evaluator.evaluate(doc, timeUs)
    for (id in ids) {
      // 锁定或隐藏的元素不记录。
      val node = find(doc, id)
      if (node == null || Tree.isLocked(doc.nodes, id) || Tree.isHidden(doc.nodes, id)) continue
      val world = scene.world[id] ?: continue
      // The last entry of Tree.ancestors is taken as the parent. With no ancestor, or no world
      // matrix for it, identity is used and the world matrix is treated as local.
      val parentId = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.id
      val pw = parentId?.let { scene.world[it] ?: Affine.IDENTITY } ?: Affine.IDENTITY
      // A singular parent matrix cannot map world space back to local space, so the element is
      // skipped.
      if (!pw.isInvertible) continue
      val inv = pw.inverse()
      val now = Transform.fromMatrix(inv * world, node.transform.pivot)
      // m is multiplied on the left of world, so it acts in world space. now and next are both
      // decomposed with the node's stored pivot.
      val next = Transform.fromMatrix(inv * m * world, node.transform.pivot)
      // 旋转：取变换前后的最近等效增量，叠加到已有旋转关键值上（无旋转轨道时叠加到当前角）。
      val rotationTrack = d.animation.tracks.firstOrNull {
        it.targetId == id && it.property == AnimProperty.Rotation && it.blend == Blend.Replace
      }
      val rotRef = rotationTrack?.valueAt(timeUs) ?: now.rotation
      // Example: now.rotation=3.0 and next.rotation=-3.0 give a raw delta of -6.0. nearestTurn
      // turns that into about 0.283, so the new key is rotRef+0.283 instead of a near-full
      // backward spin.
      val turn = nearestTurn(next.rotation - now.rotation, 0.0) + rotRef
      // (prop, (起始值, 新值))
      val changes = listOf(
        AnimProperty.PositionX to (now.tx to next.tx),
        AnimProperty.PositionY to (now.ty to next.ty),
        AnimProperty.Rotation to (now.rotation to turn),
        AnimProperty.ScaleX to (now.sx to next.sx),
        AnimProperty.ScaleY to (now.sy to next.sy),
      )
      for ((prop, values) in changes) {
        val (a0, a1) = values
        val track = d.animation.tracks.firstOrNull {
          it.targetId == id && it.property == prop && it.blend == Blend.Replace
        }
        // 没有轨道且值未变时不建轨道。
        if (track == null && abs(a1 - a0) < 1e-9) continue
        // 首帧补锚：轨道从无到有且新关键帧落在 t>0 → 先在 0 写旧值。
        if (track == null && timeUs > 0) d = Edits.setKey(d, id, prop, 0, a0)
        // An existing key at exactly timeUs keeps its easing; otherwise LINEAR is used.
        val easing = track?.keys?.firstOrNull { it.timeUs == timeUs }?.easing ?: Easing.LINEAR
        d = Edits.setKey(d, id, prop, timeUs, a1, easing)
      }
    }
    return d
  }

  /**
   * 与 [a] 相差 2π 整数倍、离 [ref] 最近的等效角（弧度）。
   */
  private fun nearestTurn(a: Double, ref: Double): Double =
    ((ref - a) / (2 * PI)).roundToLong() * (2 * PI) + a

  /**
   * All blend modes count here, not only Replace, but GuideProgress tracks are always left out.
   */
  private fun tracksOf(doc: Document, targetId: String): List<KeyframeTrack> =
    doc.animation.tracks.filter {
      it.targetId == targetId && it.property != AnimProperty.GuideProgress
    }

  /** 该元素所有关键帧轨上出现过的关键时刻（时间轴钻石用，升序去重）。 */
  fun timesFor(doc: Document, targetId: String): List<Long> =
    tracksOf(doc, targetId).flatMap { t -> t.keys.map { it.timeUs } }.distinct().sorted()

  /** 删 [timeUs] 处的关键点（所有轨）。 */
  fun removeAt(doc: Document, targetId: String, timeUs: Long): Document {
    var d = doc
    // Edits.removeKey is called on every track of the element, whether or not that track has a key
    // at timeUs.
    for (t in tracksOf(doc, targetId)) d = Edits.removeKey(d, t.id, timeUs)
    return d
  }

  /** [fromUs] 处的关键点拖到 [toUs]（所有含该时刻的轨） */
  fun moveAt(doc: Document, targetId: String, fromUs: Long, toUs: Long): Document =
    tracksOf(doc, targetId).filter { t -> t.keys.any { it.timeUs == fromUs } }
      .fold(doc) { d, t -> Edits.moveKey(d, t.id, fromUs, toUs) }

  /** 设 [timeUs] 处关键点的缓动（所有轨）——直接全量改 Animation，不建批量 Edit。 */
  fun setEasingAt(doc: Document, targetId: String, timeUs: Long, easing: Easing): Document {
    // Only keys exactly at timeUs on these tracks change. If none match, every track keeps its
    // keys unchanged.
    val ids = tracksOf(doc, targetId).map { it.id }.toSet()
    return doc.copy(
      animation = doc.animation.copy(
        tracks = doc.animation.tracks.map { t ->
          if (t.id in ids) t.copy(keys = t.keys.map { k -> if (k.timeUs == timeUs) k.copy(easing = easing) else k })
          else t
        },
      ),
    )
  }

  /** [timeUs] 处关键点的缓动（任一含该时刻的轨，不含 GuideProgress）；无 → null */
  fun easingAt(doc: Document, targetId: String, timeUs: Long): Easing? =
    tracksOf(doc, targetId).firstNotNullOfOrNull { t -> t.keys.firstOrNull { it.timeUs == timeUs }?.easing }

  /** [n] 在 [timeUs] 的几何：有形状轨取轨值，否则取存储的几何。 */
  fun geometryAt(doc: Document, n: PathNode, timeUs: Long): PathGeometry =
    doc.animation.shapes.firstOrNull { it.targetId == n.id }?.valueAt(timeUs) ?: n.geometry

  /**
   * 把 [geometry] 写成 [nodeId] 在 [timeUs] 的形状关键帧（同时刻替换，保留其缓动）。
   * 新建形状轨且 [timeUs] > 0 时，先在 0 写原几何作锚。
   */
  fun setShape(doc: Document, nodeId: String, timeUs: Long, geometry: PathGeometry): Document {
    // A missing node or a non-path node leaves the document unchanged.
    val node = find(doc, nodeId) as? PathNode ?: return doc
    val track = doc.animation.shapes.firstOrNull { it.targetId == nodeId }
    // Example: with no track and timeUs=500000, old becomes [ShapeKey(0, node.geometry)] and the
    // result holds keys at 0 and 500000. With timeUs=0 only the new key is written.
    val old = track?.keys ?: if (timeUs > 0) listOf(ShapeKey(0, node.geometry)) else emptyList()
    val easing = old.firstOrNull { it.timeUs == timeUs }?.easing ?: Easing.LINEAR
    // Any key at the same time is replaced, and the list is re-sorted so keys stay in ascending
    // time order.
    val keys = (old.filterNot { it.timeUs == timeUs } + ShapeKey(timeUs, geometry, easing)).sortedBy { it.timeUs }
    val shapes = if (track == null) doc.animation.shapes + ShapeTrack(nodeId, keys)
    else doc.animation.shapes.map { if (it === track) it.copy(keys = keys) else it }
    return doc.copy(animation = doc.animation.copy(shapes = shapes))
  }

  /** 元素在 [timeUs] 的姿态（父局部系；替换型旋转轨优先）；不可求 → null */
  private fun poseAt(doc: Document, evaluator: Evaluator, id: String, timeUs: Long): Transform? {
    val node = find(doc, id) ?: return null
    val scene = evaluator.evaluate(doc, timeUs)
    val world = scene.world[id] ?: return null
    // The parent rule matches record: the last ancestor is used, falling back to identity.
    val pw = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.let { scene.world[it.id] } ?: Affine.IDENTITY
    if (!pw.isInvertible) return null
    val pose = Transform.fromMatrix(pw.inverse() * world, node.transform.pivot)
    val rot = doc.animation.tracks.firstOrNull {
      it.targetId == id && it.property == AnimProperty.Rotation && it.blend == Blend.Replace
    }?.valueAt(timeUs)
    // A matrix holds only one turn of angle, so a Replace rotation track's value replaces the
    // decomposed angle and keeps accumulated turns.
    return if (rot == null) pose else pose.copy(rotation = rot)
  }

  /** 属性在 [timeUs] 的当前值；未知 → null */
  private fun valueAt(doc: Document, evaluator: Evaluator, id: String, property: AnimProperty, timeUs: Long): Double? {
    val node = find(doc, id) ?: return null
    // A Replace track's value takes priority; the fallbacks below run only when no such track
    // exists.
    doc.animation.tracks.firstOrNull { it.targetId == id && it.property == property && it.blend == Blend.Replace }
      ?.valueAt(timeUs)?.let { return it }
    return when (property) {
      AnimProperty.PositionX -> poseAt(doc, evaluator, id, timeUs)?.tx
      AnimProperty.PositionY -> poseAt(doc, evaluator, id, timeUs)?.ty
      AnimProperty.Rotation -> poseAt(doc, evaluator, id, timeUs)?.rotation
      AnimProperty.ScaleX -> poseAt(doc, evaluator, id, timeUs)?.sx
      AnimProperty.ScaleY -> poseAt(doc, evaluator, id, timeUs)?.sy
      // Opacity reads the node's stored value, not an evaluated one.
      AnimProperty.Opacity -> node.opacity
      AnimProperty.FillColor, AnimProperty.StrokeColor -> {
        val style = evaluator.evaluate(doc, timeUs).items.firstOrNull { it.nodeId == id }?.style
        (if (property == AnimProperty.FillColor) style?.fill else style?.stroke)?.argb?.toDouble()
      }
      AnimProperty.Reveal -> 1.0
      // null makes setValue skip the t=0 anchor.
      AnimProperty.GuideProgress -> null
    }
  }

  /** 手动加关键帧：把元素当前姿态（5 个姿态属性）按 [timeUs] 写入。 */
  fun snapshot(doc: Document, evaluator: Evaluator, id: String, timeUs: Long): Document {
    // Unlike record, snapshot does not check whether the element is hidden.
    if (Tree.isLocked(doc.nodes, id)) return doc
    val pose = poseAt(doc, evaluator, id, timeUs) ?: return doc
    val values = listOf(pose.tx, pose.ty, pose.rotation, pose.sx, pose.sy)
    // Each property goes through setValue, so each one gets its own t=0 anchor and keeps its
    // easing.
    return POSE.zip(values).fold(doc) { d, (prop, v) -> setValue(d, evaluator, id, prop, timeUs, v) }
  }

  /**
   * 设一个属性在 [timeUs] 的关键值（同时刻保留缓动）。新建轨道且 [timeUs] > 0 时，
   * 先在 0 写旧值作锚。
   */
  fun setValue(doc: Document, evaluator: Evaluator, id: String, property: AnimProperty, timeUs: Long, value: Double): Document {
    if (Tree.isLocked(doc.nodes, id)) return doc
    var d = doc
    val track = doc.animation.tracks.firstOrNull {
      it.targetId == id && it.property == property && it.blend == Blend.Replace
    }
    // The anchor written at 0 is the value shown at timeUs before the edit. If that value cannot
    // be found, no anchor is written.
    if (track == null && timeUs > 0) valueAt(doc, evaluator, id, property, timeUs)?.let { d = Edits.setKey(d, id, property, 0, it) }
    val easing = track?.keys?.firstOrNull { it.timeUs == timeUs }?.easing ?: Easing.LINEAR
    return Edits.setKey(d, id, property, timeUs, value, easing)
  }
}
