/*
 * Renders a 3D mesh in a Compose canvas and turns taps and drags into vertex, edge, face or bone
 * picks, or into sculpt stamps. Camera state (yaw, pitch, zoom, pan, target) and display flags
 * live in a shared `Suite3DView`, which is read by the fit effect, both pointer handlers and the
 * draw block. Each path projects model vertices with `MeshCamera3D.camera` into camera space and
 * then with `point` into screen offsets, and hit-tests or paints those offsets. A sculpt drag
 * calls `onSculptStart`, then `onSculptStamp` for each hit along the stroke, then `onSculptEnd`
 * exactly once.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.MeshSurface3D
import app.zenveto.core.doc.PosedBone3D
import app.zenveto.core.doc.V3
import kotlin.math.abs
import kotlin.math.min

/** Even-odd ray cast: whether [p] lies inside the screen-space polygon [points]. */
private fun insideMeshPolygon3D(p: Offset, points: List<Offset>): Boolean {
    // The `j` index starts at the last point, so the first edge tested is the closing edge from
    // the last point back to the first; an empty list skips the loop and returns false.
    var inside = false
    var j = points.lastIndex
    for (i in points.indices) {
        val a = points[i]
        val b = points[j]
        // An edge counts only if it straddles the horizontal line through `p`, which also
        // guarantees `b.y != a.y` for the division; the toggle fires when the edge crosses that
        // line to the right of `p`. For the square (0,0),(10,0),(10,10),(0,10) and p=(5,5), only
        // the right edge crosses to the right, so the result is true.
        if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
            inside = !inside
        }
        j = i
    }
    return inside
}

/** Distance from [p] to the segment [a]-[b]. */
private fun distanceMeshEdge3D(p: Offset, a: Offset, b: Offset): Float {
    val d = b - a
    val n = d.x * d.x + d.y * d.y
    // `t` is the projection of `p` onto the segment as a fraction of its length, clamped to the
    // endpoints; a near-zero-length segment is treated as the point `a`. Example: a=(0,0),
    // b=(10,0), p=(15,3) gives t=150/100=1.5, clamped to 1, so the distance to (10,0) is about
    // 5.83.
    val t = if (n <= 0.0001f) 0f else (((p - a).x * d.x + (p - a).y * d.y) / n).coerceIn(0f, 1f)
    return (p - (a + d * t)).getDistance()
}

/**
 * Draws the mesh, an optional floor grid, edit overlays, the brush ring and the bones, and routes
 * input by mode. Taps pick elements through `onPick`, or bones through `onBonePick` in pose mode.
 * Drags in sculpt mode raycast the mesh and report stamps.
 */
@Composable
fun NativeMeshViewport3D(
    model: MeshModel3D,
    edit: Boolean,
    pick: MeshPick3D,
    selection: Set<Int>,
    enabled: Boolean,
    visible: Boolean,
    modifier: Modifier,
    bones: List<PosedBone3D> = emptyList(),
    selectedBone: String? = null,
    poseMode: Boolean = false,
    sculptMode: Boolean = false,
    sculptRadius: Float = 80f,
    onSculptStart: () -> Unit = {},
    onSculptStamp: (origin: V3, normal: V3, dtSeconds: Double) -> Unit = { _, _, _ -> },
    onSculptEnd: (completed: Boolean) -> Unit = {},
    onBonePick: (String) -> Unit = {},
    onPick: (Int) -> Unit,
) {
    // Without an ambient view, the camera state is held privately by this composable instance.
    val view = LocalSuite3DView.current ?: remember { Suite3DView() }
    // Both pointerInput blocks are keyed only on `view`, so they are not restarted when parameters
    // change; they read these wrappers' `.value` to see the latest arguments and callbacks.
    val latest = rememberUpdatedState(model)
    val editable2 = rememberUpdatedState(edit)
    val visible2 = rememberUpdatedState(visible)
    val pickKind = rememberUpdatedState(pick)
    val picksEnabled = rememberUpdatedState(enabled)
    val picked = rememberUpdatedState(onPick)
    val bonesState = rememberUpdatedState(bones)
    val poseState = rememberUpdatedState(poseMode)
    val boned = rememberUpdatedState(onBonePick)
    val sculptEnabled = rememberUpdatedState(sculptMode)
    val brushRadius = rememberUpdatedState(sculptRadius)
    val sculptBegin = rememberUpdatedState(onSculptStart)
    val sculptStamp = rememberUpdatedState(onSculptStamp)
    val sculptEnd = rememberUpdatedState(onSculptEnd)
    // Written by the sculpt gesture and read by the draw block to place the brush ring; null hides
    // the ring.
    val brushPoint = remember { mutableStateOf<Offset?>(null) }
    // Hit radius in pixels for vertex and edge picks; bone picks allow 1.5 times this.
    val touchSlop = with(LocalDensity.current) { 22.dp.toPx() }
    val mesh = model.mesh
    val faces = mesh.faces
    // Selection indices in edge mode index into this list, and tap picking returns an index into
    // `edges()` of the current mesh, so both rely on the same ordering.
    val edges = remember(faces) { mesh.edges() }
    // Per-vertex normals, only needed for smooth shading.
    val normals = remember(mesh.vertices, faces, view.smooth) {
        if (view.smooth) MeshSurface3D.normals(mesh) else emptyList()
    }
    val bounds = remember {
        mutableStateOf(IntSize.Zero)
    }
    // Reruns when a fit is requested or the canvas is resized, so a resize also refits and
    // discards any pan.
    LaunchedEffect(
        view.fitRequest,
        bounds.value,
    ) {
        // Before the first layout the size is zero, and fitting would divide the view into
        // nothing.
        if (bounds.value.width <= 0 || bounds.value.height <= 0) return@LaunchedEffect
        val fit = MeshSurface3D.fit(
            latest.value.mesh.vertices,
            view.yaw, view.pitch,
            bounds.value.width.toFloat(), bounds.value.height.toFloat(),
        )
        view.target = fit.target
        view.zoom = fit.zoom
        view.panX = 0f
        view.panY = 0f
    }
    Canvas(
        modifier = modifier
            .onSizeChanged {
                bounds.value = it
            }
            .clipToBounds()
            .background(Color(0xFF393939))
            .semantics { contentDescription = "3D Viewport" }
            .pointerInput(view) {
                // Taps are ignored while picking is disabled, the mesh is hidden, or sculpt mode
                // is on, which leaves drags to the sculpt handler.
                detectTapGestures { touch ->
                    if (!picksEnabled.value || !visible2.value || sculptEnabled.value) {
                        return@detectTapGestures
                    }
                    // In pose mode outside edit mode, a tap only selects bones: the bone segment
                    // nearest on screen within 1.5 times the slop wins, and a miss calls nothing.
                    if (poseState.value && !editable2.value) {
                        // The camera is rebuilt from the current view on each tap, so hit tests
                        // match what is currently drawn.
                        val c = MeshCamera3D(
                            view.yaw,
                            view.pitch,
                            view.zoom,
                            size.width.toFloat(),
                            size.height.toFloat(),
                            view.panX,
                            view.panY,
                            view.target,
                        )
                        fun p(v: V3) = c.point(c.camera(v))
                        bonesState.value
                            .filter { bone ->
                                distanceMeshEdge3D(
                                    touch,
                                    p(bone.head),
                                    p(bone.tail),
                                ) < touchSlop * 1.5f
                            }
                            .minByOrNull { bone ->
                                distanceMeshEdge3D(
                                    touch,
                                    p(bone.head),
                                    p(bone.tail),
                                )
                            }?.let { boned.value(it.id) }
                        return@detectTapGestures
                    }
                    // Outside edit mode, a tap that is not a bone pick calls nothing, not even
                    // `onPick(-1)`.
                    if (!editable2.value) return@detectTapGestures
                    val source = latest.value.mesh
                    val camera = MeshCamera3D(
                        view.yaw, view.pitch, view.zoom, size.width.toFloat(), size.height.toFloat(),
                        view.panX, view.panY, view.target,
                    )
                    // `cam` and `projected` are indexed by vertex index, which is what face and
                    // edge entries refer to.
                    val cam = source.vertices.map { camera.camera(it) }
                    val projected = cam.map { camera.point(it) }
                    // Collects the vertex indices of faces whose camera-space normal has z >= 0,
                    // or of every face in x-ray mode; vertex and edge picks use this set to skip
                    // hidden geometry.
                    val vertices = source.faces.filter { face ->
                        val normal = (cam[face[1]] - cam[face[0]]).cross(cam[face[2]] - cam[face[0]])
                        view.xray || normal.z >= 0.0
                    }
                        .flatten()
                        .toSet()
                    val selected = when (pickKind.value) {
                        // A vertex qualifies if it lies within the slop on screen; the nearest one
                        // wins, and ties go to the larger camera z, which is the one painted last.
                        MeshPick3D.Vertex -> projected.indices
                            .filter { it in vertices && (projected[it] - touch).getDistance() < touchSlop }
                            .minWithOrNull(
                                compareBy<Int> { (projected[it] - touch).getDistance() }
                                    .thenByDescending { cam[it].z },
                            )
                        // In x-ray mode every edge is eligible; otherwise at least one endpoint
                        // must belong to a visible face. The result is the edge's index in
                        // `edges()`.
                        MeshPick3D.Edge -> source.edges().withIndex()
                            .filter { (_, e) ->
                                (view.xray || e.any { it in vertices }) &&
                                    distanceMeshEdge3D(
                                        touch,
                                        projected[e[0]],
                                        projected[e[1]],
                                    ) < touchSlop
                            }
                            .minByOrNull { (_, e) ->
                                distanceMeshEdge3D(
                                    touch,
                                    projected[e[0]],
                                    projected[e[1]],
                                )
                            }?.index
                        // Every face containing the tap is considered, and the one with the
                        // largest average camera z wins, matching the face the painter's sort
                        // draws on top.
                        MeshPick3D.Face -> source.faces.indices
                            .filter { index -> insideMeshPolygon3D(touch, source.faces[index].map(projected::get)) }
                            .maxByOrNull { index ->
                                source.faces[index].sumOf { cam[it].z } / source.faces[index].size
                            }
                    }
                    // A tap that hits nothing reports -1.
                    picked.value(selected ?: -1)
                }
            }
            .pointerInput(view) {
                // A second handler on the same node, so it sees the same events as the tap
                // detector.
                awaitEachGesture {
                    // The modes are read once at the start of each gesture, so toggling sculpt
                    // mode mid-drag does not stop the current stroke.
                    // The down is accepted even if another handler already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // When not sculpting, the down is left unconsumed and the gesture ends here,
                    // so the tap detector still receives it.
                    if (!sculptEnabled.value || !picksEnabled.value || !visible2.value) return@awaitEachGesture
                    down.consume()
                    val current = latest.value
                    val camera = MeshCamera3D(view.yaw, view.pitch, view.zoom, size.width.toFloat(),
                        size.height.toFloat(), view.panX, view.panY, view.target)
                    val hit = cameraRay(down.position, camera).hits(current)
                    // A stroke that starts off the mesh is swallowed until every pointer lifts,
                    // without calling any sculpt callback.
                    if (hit == null) {
                        do {
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                        return@awaitEachGesture
                    }
                    // Tracks the previous event time so each stamp knows how long the brush dwelt.
                    var lastEventTime = down.uptimeMillis
                    sculptBegin.value()
                    var completed = false
                    try {
                        // The first stamp lands at the down hit with a zero time step.
                        sculptStamp.value(hit.point, hit.normal, 0.0)
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is no longer reported, the stroke ends but
                            // still counts as completed.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.positionChanged() || change.pressed) change.consume()
                            brushPoint.value = change.position
                            // Clamped to at least 1 ms so later stamps never get zero time; a 16
                            // ms gap becomes 0.016 s.
                            val secondsSinceLastEvent = (change.uptimeMillis - lastEventTime).coerceAtLeast(1L) / 1_000.0
                            lastEventTime = change.uptimeMillis
                            // The model and camera are re-read on each event, so each ray hits the
                            // mesh as changed by earlier stamps and the current view.
                            val stampModel = latest.value
                            val stampCamera = MeshCamera3D(view.yaw, view.pitch, view.zoom, size.width.toFloat(),
                                size.height.toFloat(), view.panX, view.panY, view.target)
                            // Moves that leave the mesh produce no stamp, but the stroke
                            // continues.
                            cameraRay(change.position, stampCamera).hits(stampModel)?.let {
                                sculptStamp.value(it.point, it.normal, secondsSinceLastEvent)
                            }
                            // The release is checked after stamping, so the final position is also
                            // stamped.
                            if (change.changedToUpIgnoreConsumed() || !change.pressed) break
                        }
                        completed = true
                    } finally {
                        brushPoint.value = null
                        sculptEnd.value(completed)
                    }
                }
            },
    ) {
        // Built from the draw scope size so drawing uses the same projection as the pointer
        // handlers.
        val camera = MeshCamera3D(
            view.yaw, view.pitch, view.zoom,
            size.width, size.height, view.panX, view.panY, view.target,
        )
        fun S(v: V3): Offset = camera.point(camera.camera(v))
        // Floor grid on y = -1; the two centre lines are tinted.
        if (view.grid) {
            // Twenty-one lines each way at unit spacing, covering -10..10 on x and z.
            for (line in -10..10) {
                val z = line.toDouble()
                drawLine(
                    color = if (line == 0) Color(0xFF9A4B4B) else Color(0xFF515151),
                    start = S(V3(-10.0, -1.0, z)),
                    end = S(V3(10.0, -1.0, z)),
                )
                drawLine(
                    color = if (line == 0) Color(0xFF54874A) else Color(0xFF515151),
                    start = S(V3(z, -1.0, -10.0)),
                    end = S(V3(z, -1.0, 10.0)),
                )
            }
        }
        if (visible) {
            val transformed = mesh.vertices.map { camera.camera(it) }
            val projected = transformed.map { camera.point(it) }
            val selectionColour = Color(0xFFFFA04D)
            val edgeColour = Color(0xFF171717)
            val meshColour = Color(model.colour)
            // Gouraud: light the three corners of each triangle and let the GPU interpolate
            // the vertex colours across it.
            val gpuPositions = ArrayList<Offset>()
            val gpuColours = ArrayList<Color>()
            // Smooth shading only applies outside edit, x-ray and wireframe modes, so outlines and
            // selection fills never need a path in this pass.
            val smoothPass = view.smooth && !edit && !view.xray && !view.wireframe
            val light = V3(0.30, 0.65, 0.70).normalized()
            val perVertexLight = if (smoothPass) {
                normals.map {
                    // Uses the difference of two transformed points, so the normal is carried as a
                    // direction relative to the target rather than as a position. The abs lights
                    // both sides equally: a dot product of 0.5 gives 0.4 + 0.3 = 0.7.
                    val facing = camera.camera(it + view.target) - camera.camera(view.target)
                    (0.4 + 0.6 * abs(facing.dot(light))).toFloat().coerceIn(0.30f, 1f)
                }
            } else {
                emptyList()
            }
            // Painter's order: faces are sorted by ascending average camera z, so the face with
            // the largest z is painted last and appears on top.
            mesh.faces.indices
                .sortedBy { index -> mesh.faces[index].map { transformed[it].z }.average() }
                .forEach { index ->
                    val face = mesh.faces[index]
                    // A per-face colour, when present at this index, overrides the model colour.
                    val base = mesh.faceColours.getOrNull(index)?.let { Color(it) } ?: meshColour
                    val path = Path()
                    if (!smoothPass) {
                        face.forEachIndexed { i, vertex ->
                            if (i == 0) path.moveTo(projected[vertex].x, projected[vertex].y)
                            else path.lineTo(projected[vertex].x, projected[vertex].y)
                        }
                        path.close()
                    }
                    val normal = (transformed[face[1]] - transformed[face[0]])
                        .cross(transformed[face[2]] - transformed[face[0]])
                        .normalized()
                    // Flat shade from the face normal: |dot| = 0.5 gives 0.32 + 0.34 = 0.66, and
                    // the range is 0.32 to 1, so back faces are lit like front faces.
                    val shade = (0.32 + 0.68 * abs(normal.dot(V3(0.30, 0.65, 0.70).normalized())))
                        .toFloat()
                        .coerceIn(0.20f, 1f)
                    if (!view.wireframe) {
                        if (view.smooth && !edit && !view.xray) {
                            // Fan triangulation from the first corner: face [a,b,c,d] gives
                            // (a,b,c) and (a,c,d). Each corner is appended separately with its own
                            // lit colour, and no vertices are shared.
                            for (i in 1 until face.lastIndex) {
                                listOf(face[0], face[i], face[i + 1]).forEach { vertex ->
                                    gpuPositions.add(projected[vertex])
                                    val l = perVertexLight[vertex]
                                    gpuColours.add(Color(base.red * l, base.green * l, base.blue * l))
                                }
                            }
                        } else {
                            drawPath(
                                path,
                                color =
                                    Color(
                                        base.red * shade,
                                        base.green * shade,
                                        base.blue * shade,
                                        if (view.xray) 0.25f else 1f,
                                    ),
                            )
                        }
                    }
                    // Selected faces get a translucent fill before their outline.
                    if (edit && pick == MeshPick3D.Face && index in selection) drawPath(path, selectionColour.copy(alpha = 0.44f))
                    // Outlines follow paint order, so nearer faces cover the outlines of farther
                    // ones.
                    if (edit || view.wireframe || view.xray) {
                        drawPath(
                            path,
                            if (edit && pick == MeshPick3D.Face && index in selection) selectionColour else edgeColour,
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                }
            // Smooth triangles are drawn in one pass after the face loop, in the same sorted
            // order, on top of the grid.
            if (gpuPositions.isNotEmpty()) {
                drawIntoCanvas { canvas ->
                    val paint = Paint().apply {
                        // White paint modulated by the per-vertex colours.
                        color = Color.White
                        isAntiAlias = true
                    }
                    // Batch size is a multiple of 3, so no triangle is split across batches; for
                    // example, 150,000 vertices draw as 60,000, 60,000 and 30,000.
                    val gpuBatch = 60_000
                    for (start in gpuPositions.indices step gpuBatch) {
                        val end = min(start + gpuBatch, gpuPositions.size)
                        // Slice views avoid copying the whole vertex list for each batch.
                        val points = gpuPositions.subList(start, end)
                        val colourSlice = gpuColours.subList(start, end)
                        // Indices restart at 0 for each batch because the positions are the batch
                        // slice.
                        canvas.drawVertices(
                            Vertices(
                                vertexMode = VertexMode.Triangles,
                                positions = points,
                                textureCoordinates = List(points.size) { Offset.Zero },
                                colors = colourSlice,
                                indices = points.indices.toList(),
                            ),
                            blendMode = BlendMode.Modulate,
                            paint = paint,
                        )
                    }
                }
            }
            // Edge overlays are drawn after all faces, so hidden edges show too.
            if (edit && pick == MeshPick3D.Edge) {
                edges.forEachIndexed { index, edge ->
                    drawLine(
                        if (index in selection) selectionColour else edgeColour,
                        projected[edge[0]],
                        projected[edge[1]],
                        strokeWidth = (if (index in selection) 3.dp else 1.dp).toPx(),
                    )
                }
            }
            // Vertex dots for every vertex, with no visibility test, and larger for selected
            // vertices.
            if (edit && pick == MeshPick3D.Vertex) projected.indices.forEach {
                val selected = it in selection
                drawCircle(
                    if (selected) selectionColour else Color(0xFFBFBFBF),
                    if (selected) 5.dp.toPx() else 3.dp.toPx(),
                    projected[it],
                )
            }
        }
        // Brush preview: ring at the pointer.
        brushPoint.value?.let { p ->
            drawCircle(Color.White.copy(alpha = 0.8f), brushRadius.value, p, style = Stroke(1.dp.toPx()))
        }
        // Bone overlay (pose mode): head dot joined to tail dot; the selected bone is highlighted.
        if (poseMode) bones.forEach { bone ->
            val head = S(bone.head)
            val tail = S(bone.tail)
            // A null `selectedBone` matches no bone, so no bone is highlighted.
            val isSelected = bone.id == selectedBone
            val tint = if (isSelected) Color(0xFFFFA04D) else Color(0xFF7BD9E8)
            drawLine(tint, head, tail, strokeWidth = 3.dp.toPx())
            drawCircle(tint, 5.dp.toPx(), head)
            drawCircle(tint, 4.dp.toPx(), tail)
        }
    }
}
