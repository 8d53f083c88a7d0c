/*
 * Builds the bundled demo document by threading one immutable Document through a chain of edit
 * calls, each returning the updated document and usually the id of the node it added or produced.
 * Hand-drawn strokes are made from ideal point lists plus seeded jitter, cleaned into contours,
 * and stored together with their raw samples as the path origin. The order of steps matters: body
 * and handle must exist before they are combined, every cup part must exist before grouping, and
 * the route must exist before the group is attached to it. A final copy sets the timeline length,
 * the audio clip and its asset.
 */
package app.zenveto.core.sample

import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Time
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.construct.Cap
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.construct.WidthStation
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.Asset
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.Frame
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Playback
import app.zenveto.core.doc.ProjectIntent
import app.zenveto.core.doc.Style
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.CleanupOptions
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.StrokeCleaner
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.geom.Vec2
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.NodeKind
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Primitives
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/* ===========================================================================
 * Sample project generator.
 *
 * Builds the bundled "Friendly cup" project through the public edit API.
 *
 * Deterministic: jitter is a fixed-seed LCG, so the same inputs always
 * produce the same strokes.
 * ========================================================================= */

object SampleProjects {

    /** Hand-drawn stroke from ideal points: seeded jitter, samples 8 ms apart. */
    fun handDrawn(ideal: List<Vec2>, spacing: Double, wobble: Double, seed: Long): RawStroke {
        // Each segment a→b gets n evenly spaced samples starting at a but never b, so shared
        // interior points appear once. For a 10-unit segment with spacing 3, n is 3, giving
        // samples at a, a+1/3 and a+2/3 of the way. An empty list skips the loop and then throws
        // at ideal.last(); a single point gives one sample at t = 0.
        val jitter = Jitter(seed)
        val out = mutableListOf<StrokeSample>()
        var t = 0L
        for (i in 0 until ideal.size - 1) {
            val a = ideal[i]; val b = ideal[i + 1]
            // The floor of 1 means a zero-length segment between duplicate points still emits one
            // sample.
            val n = max(1, (a.distanceTo(b) / spacing).toInt())
            for (k in 0 until n) {
                val p = a.lerp(b, k.toDouble() / n)
                // Two jitter draws per sample, x first, then y; changing that order changes every
                // later point for the same seed.
                out += StrokeSample(
                    p.x + jitter.next() * wobble,
                    p.y + jitter.next() * wobble,
                    t,
                )
                t += 8
            }
        }
        // The loop never emits the final ideal point, so it is appended here with the next
        // timestamp.
        ideal.last().let { e ->
            out += StrokeSample(e.x + jitter.next() * wobble, e.y + jitter.next() * wobble,
                t)
        }
        return RawStroke(out)
    }

    /** The cup body outline — roughly (290..550, 450..760) in 1080 space. */
    fun cupOutline(): List<Vec2> {
        // 41 + 60 + 40 + 40 = 181 points; every part after the first starts at i = 1 so its first
        // point, equal to the previous part's end, is not repeated.
        val pts = mutableListOf<Vec2>()
        // Left side wall, narrowing toward the bottom.
        val l1 = Vec2(290.0, 450.0)
        val l2 = Vec2(310.0, 700.0)
        for (i in 0..40) pts += l1.lerp(l2, i / 40.0)
        // Bottom arc.
        val cx = 420.0; val cy = 700.0; val rx = 110.0; val ry = 60.0
        for (i in 1..60) {
            // The angle runs from π down to 0, so i = 60 lands on (530, 700), which is r1, and the
            // lowest point is cy + ry = 760.
            val a = PI - PI * i / 60.0
            pts += Vec2(cx + rx * cos(a), cy + ry * sin(a))
        }
        // Right side wall.
        val r1 = Vec2(530.0, 700.0)
        val r2 = Vec2(550.0, 450.0)
        for (i in 1..40) pts += r1.lerp(r2, i / 40.0)
        // Top rim.
        for (i in 1..40) pts += r2.lerp(l1, i / 40.0)
        return pts
    }

    /**
     * The index runs past n, so the stroke overlaps its start: with n = 40 and overshoot 0.06 the
     * bound is 42, giving 43 points and two extra steps of 2π/40 beyond a full turn.
     */
    fun circlePoints(c: Vec2, r: Double, n: Int = 40, overshoot: Double = 0.06): List<Vec2> =
        (0..(n * (1 + overshoot)).toInt()).map { i ->
            val a = -PI / 2 + 2 * PI * i / n
            c + Vec2.polar(r, a)
        }

    /** Build the whole sample document through the public edit API. */
    fun cup(): Document {
        var doc = Document(
            id = "sample-cup",
            name = "Friendly cup",
            intent = ProjectIntent.Animation,
            artboard = Artboard(1080.0, 1080.0, Paint(0xFFFFFBF2)),
        )

        // Background: a table rect behind everything, in its own group
        // outside the cup group.
        run {
            // The id of the background group is not needed later, since grouping only collects the
            // cup parts.
            val (d, _) = Edits.addNew(doc) { ids ->
                GroupNode(ids.node(), "Background", children = listOf(
                    PathNode(ids.node(), "Table",
                        PathGeometry.of(Primitives.rectangle(0.0, 820.0, 1080.0, 260.0, ids)),
                        Style(Paint(0xFFE9D8C4), null)),
                ), isLayer = true, locked = true)
            }
            doc = d
        }

        // Body: fit the cleaned hand-drawn outline (gentle cleanup level).
        val cupRaw = handDrawn(cupOutline(), spacing = 3.0, wobble = 1.2, seed = 7)
        // Yields the new document together with the body id, which the union below consumes.
        val (docBody, body) = run {
            val (d, id) = Edits.addNew(doc) { ids ->
                val f = StrokeCleaner.clean(cupRaw, ids, CleanupOptions(Assistance.GentleCleanup, 1.0))!!
                PathNode(ids.node(), "Cup", PathGeometry.of(f.contour),
                    Style(Paint(0xFF7FD3E6), Paint(0xFF2B2140), 6.0),
                    origin = PathOrigin.Drawn(cupRaw, Assistance.GentleCleanup))
            }
            d to id
        }
        doc = docBody

        // Handle: a construction node along a two-anchor centreline.
        val (docHandle, handle) = run {
            val (d, id) = Edits.addNew(doc) { ids ->
                val centre = Contour(ids.contour(), listOf(
                    Anchor(ids.anchor(), Vec2(545.0, 500.0), outH = Vec2(90.0, -10.0), kind = NodeKind.Corner),
                    Anchor(ids.anchor(), Vec2(530.0, 650.0), inH = Vec2(100.0, 10.0), kind = NodeKind.Corner),
                ))
                ConstructionNode(ids.node(), "Handle",
                    ConstructionSpec(
                        centreline = centre,
                        width = 52.0,
                        stations = listOf(
                            WidthStation(0.0, 1.0), WidthStation(0.5, 0.8), WidthStation(1.0, 1.0)),
                        startCap = Cap.Round, endCap = Cap.Round,
                    ),
                    Style(Paint(0xFF7FD3E6), null))
            }
            d to id
        }
        doc = docHandle

        // Boolean union of body and handle into one path.
        val (docUnion, cupBody) = Edits.combine(doc, listOf(body, handle), BooleanOp.Union,
            name = "Cup body").getOrThrow()
        doc = docUnion

        // Eyes + smile: drawn strokes. The eyes are cleaned with shape
        // recognition.
        val (docEyeL, eyeL) = Edits.addNew(doc, null,
            cupEye(Vec2(380.0, 560.0), 11))
        doc = docEyeL
        val (docEyeR, eyeR) = Edits.addNew(doc, null,
            cupEye(Vec2(460.0, 560.0), 12))
        doc = docEyeR

        val (docSmile, smile) = run {
            // 31 ideal points with centre (420, 590) and radii 45 and 28.
            val ideal = (0..30).map { i ->
                // Arc from 0.15π to 0.85π.
                val a = i * 2.199114857512855 / 30 + 0.47123889803846897
                Vec2(420 + 45 * cos(a), 590 + 28 * sin(a))
            }
            val raw = handDrawn(ideal, 1.5, 0.5, 13)
            val (d, id) = Edits.addNew(doc) { ids ->
                val f = StrokeCleaner.clean(raw, ids, CleanupOptions(Assistance.GentleCleanup, 2.0))!!
                PathNode(ids.node(), "Smile", PathGeometry.of(f.contour),
                    Style(stroke = Paint(0xFF2B2140), strokeWidth = 5.0), origin =
                        PathOrigin.Drawn(raw, Assistance.GentleCleanup))
            }
            d to id
        }
        doc = docSmile

        // Steam: classic frame sequence — 4 frames × 3 wisp strokes.
        val (docFrames, frames) = run {
            val (d, id) = Edits.addNew(doc) { ids ->
                val fr = (0 until 4).map { f ->
                    val wisps = (0 until 3).map { w ->
                        val x0 = w * 60 + 360.0
                        val pts = (0..20).map { i ->
                            val y = 430.0 - i * 4.0 // rises
                            // The phase shifts by π/2 per frame, so frame 4 would match frame 0
                            // and the looped 4 frames cover one full wobble period; adding w
                            // offsets each wisp by one radian.
                            val wob = 10 * sin(i / 3.0 + f * PI / 2 + w)
                            val x = wob + x0
                            Vec2(x, y)
                        }
                        PathNode(ids.node(), "Steam", PathGeometry.of(Primitives.polyline(pts, false, ids)),
                            Style(stroke = Paint(0xFFB8B3C9), strokeWidth = 4.0))
                    }
                    // All four frames hold for 1, so at 8 fps the whole sequence repeats every
                    // half second.
                    Frame(id = ids.id("f"), hold = 1, content = wisps)
                }
                FrameSequenceNode(ids.node(), "Steam", fr, fps = 8.0,
                    playback = Playback.Loop)
            }
            d to id
        }
        doc = docFrames

        // Group everything that isn't Background into the cup group.
        val (docGroup, cupGroup) = Edits.group(doc, listOf(cupBody, eyeL, eyeR, smile, frames),
            name = "Friendly cup").getOrThrow()
        doc = docGroup

        // Motion path + group motion animation, riding the route.
        val (docPath, route) = run {
            val (d, id) = Edits.addNew(doc) { ids ->
                val c = Contour(ids.contour(), listOf(
                    Anchor(ids.anchor(), Vec2(420.0, 640.0), outH = Vec2(120.0, -160.0)),
                    Anchor(ids.anchor(), Vec2(760.0, 600.0), inH = Vec2(-120.0, -120.0)),
                ))
                PathNode(ids.node(), "Route", PathGeometry.of(c),
                    Style(stroke = Paint(0xFFE05BA8), strokeWidth = 3.0),
                    role = PathRole.MotionGuide)
            }
            d to id
        }
        doc = docPath
        // Attaches the cup group to the route and adjusts the motion settings in the copy passed
        // to the lambda; only the document half of the result is kept.
        doc = Edits.attach(doc, cupGroup, route) {
            it.copy(
                startUs = Time.seconds(0.5),
                durationUs = Time.seconds(3.0) - Time.seconds(0.5),
                playback = Playback.PingPong,
                repeats = 2,
                easing = Easing.EASE_IN_OUT,
            )
        }.getOrThrow().first

        // Pop sound asset and its clip; the timeline is set to 7 s.
        val assets = listOf(Asset("asset-pop", "audio/ogg", "", 0L, "pop.ogg"))
        // The clip's assetId must equal the asset's id above; it plays from 0.5 s to 0.9 s,
        // starting together with the motion.
        val clips = listOf(AudioClip(
            id = "clip-pop", assetId = "asset-pop",
            name = "Pop", startUs = Time.seconds(0.5),
            durationUs = Time.seconds(0.4)),
        )
        return doc.copy(
            animation = doc.animation.copy(durationUs = Time.seconds(7.0)),
            audio = clips,
            assets = assets,
        )
    }

    /**
     * Returns a factory rather than a node so the cleaning and ids happen inside addNew, using the
     * IdGen it supplies; the recognised shape from cleaning is kept in the origin.
     */
    private fun cupEye(c: Vec2, seed: Long): (IdGen) -> PathNode = { ids ->
        val raw = handDrawn(circlePoints(c, 9.0), 0.6, 0.3, seed)
        val f = StrokeCleaner.clean(raw, ids, CleanupOptions(Assistance.ShapeRecognition, 4.0))!!
        PathNode(ids.node(), "Eye", PathGeometry.of(f.contour),
            Style(Paint(0xFF2B2140), null),
            origin = PathOrigin.Drawn(raw, Assistance.ShapeRecognition, f.recognized))
    }

    /** Seeded LCG — deterministic jitter for sample generation. */
    class Jitter(seed: Long) {
        /**
         * The same seed gives the same sequence; multiplication and addition wrap on 64-bit
         * overflow as Kotlin Long arithmetic does.
         */
        private var state = seed
        fun next(): Double {
            state = state * 6364136223846793005L + 1442695040888963407L
            // Uses the top 53 bits, which fit a Double exactly and are the better mixed bits of an
            // LCG.
            val u = (state ushr 11).toDouble() / (1L shl 53) // [0,1)
            // Maps [0,1) to [-1,1), so handDrawn's offsets stay within plus or minus wobble.
            return u * 2 - 1
        }
    }
}
