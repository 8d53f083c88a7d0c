/*
 * Draws the editor's timeline and turns touches on it into edits. lanesOf gathers the view model's
 * path attachments, frame sequences, keyframed targets and audio clips into Lane rows, and
 * Timeline pages them and lays out controls, a ruler, the lanes and a playhead on one time axis.
 * Times map to x through a 10 dp inset on each side. Touches map back through timelineTimeAt and
 * timelineLaneAt, which use the same inset and the lane top from timelineLaneTopDp, so a touch
 * lands where things are drawn. A press records its point; a tap selects a key or sound or seeks,
 * and a drag moves a keyframe, moves or resizes an audio clip through the view model's begin,
 * update and end audio-drag calls, or scrubs the playhead.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.Playback
import app.zenveto.core.doc.allNodes
import app.zenveto.core.doc.find
import app.zenveto.studio.R
import kotlin.math.abs

/** Lanes shown per page while the timeline is expanded. */
private const val MAX_LANES = 4

/** One row of the timeline. */
internal data class Lane(
    val label: String,
    val startUs: Long,
    val endUs: Long,
    val frames: Boolean,
    val keys: List<Long> = emptyList(),
    /** When non-null, this row draws keyframe diamonds instead of an extent bar. */
    val keyTarget: String? = null,
    /** When non-null, this row is an audio bar. */
    val sound: AudioClip? = null,
)

/**
 * The timeline: playback controls, a ruler and one lane per path clip, frame sequence,
 * keyframed target or audio clip, all on a shared time axis.
 *
 * [compact] starts collapsed to a single lane; [condensed] drops the ruler and shows one
 * lane at a time.
 */
@Composable
fun Timeline(
    vm: EditorViewModel,
    compact: Boolean = false,
    condensed: Boolean = false,
) {
    val s = LocalStudio.current
    /**
     * Floored at 1 µs so the divisions by dur in the progress value, key snapping and x() never
     * divide by zero when the animation has no length.
     */
    val dur = vm.doc.animation.durationUs.coerceAtLeast(1L)
    /**
     * Rebuilt on every recomposition, so the lanes follow document edits, selection and tool
     * changes without any caching here.
     */
    val lanes = lanesOf(vm)
    /**
     * Floored at 1, so lanes and ruler grow with a large font but never shrink below 28 dp and 24
     * dp.
     */
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val laneHeight = (28f * fontScale).dp
    val emptyHeight = 48.dp
    val rulerHeight = (24f * fontScale).dp
    /**
     * Must equal the Column's 4 dp top padding plus the ruler and its 4 dp spacing, because
     * touches map y to a lane from this value: at font scale 1 that is 4 + 24 + 4 = 32 dp, or 4 dp
     * when condensed.
     */
    val laneTop = timelineLaneTopDp(fontScale, condensed).dp
    /**
     * Page index as last set by the buttons; it is clamped against the current page count before
     * use, so removing lanes never leaves it past the end.
     */
    var lanePage by remember { mutableStateOf(0) }

    /**
     * Resolved here because stringResource is composable and cannot be called inside the semantics
     * block.
     */
    val timelineDescription = stringResource(R.string.timeline_tracks)
    val playheadDescription = stringResource(R.string.seconds, secs(vm.timeUs)) +
        " / " + stringResource(R.string.seconds, secs(dur))

    // Compact layouts start collapsed; expanding shows a page of lanes.
    val id = vm.doc.id
    /**
     * Keyed on the document id and compact, so opening another document or changing compact resets
     * expansion to its default.
     */
    var expanded by remember(id, compact) { mutableStateOf(!compact) }
    /**
     * Four lanes per page only when expanded and not condensed; a collapsed or condensed timeline
     * shows one.
     */
    val visibleLaneCount = if (expanded && !condensed) MAX_LANES else 1
    /**
     * Zero-based last page: with 9 lanes and 4 per page, (9 - 1) / 4 = 2 gives pages 0..2; with no
     * lanes it is 0.
     */
    val maxPage = (lanes.size - 1).coerceAtLeast(0) / visibleLaneCount
    /**
     * A collapsed, non-condensed timeline always shows page 0, so its single lane is the first in
     * lanesOf's order.
     */
    val page = if (expanded || condensed) lanePage.coerceIn(0, maxPage) else 0
    /**
     * Lanes of the current page: page 2 with 4 per page skips 8 lanes and takes up to 4.
     */
    val visibleLanes = lanes.drop(page * visibleLaneCount).take(visibleLaneCount)
    // The gestures read the lanes as they are now, so a live edit during a drag doesn't restart them.
    val lanesNow by rememberUpdatedState(visibleLanes)

    /**
     * BoxWithConstraints supplies the maxWidth used for the narrow check.
     */
    BoxWithConstraints(Modifier.fillMaxWidth().background(s.chrome)) {
        // Narrow compact layouts stack the playback controls above the track.
        val narrow = compact && !condensed && maxWidth < 600.dp

        val controls: @Composable () -> Unit = { PlaybackControls(vm, compact = narrow || condensed) }

        // Toggling expansion also returns to page 0, since the page size changes between the
        // one-lane and four-lane views.
        val trackControl: @Composable () -> Unit = {
            if (condensed) {
                // Condensed shows one lane at a time and cycles pages with wrap-around: with 3
                // lanes maxPage is 2, and from page 2 the button goes back to 0. The button is
                // absent when there is only one page.
                if (maxPage > 0) BarButton(CyIcons.Down, stringResource(R.string.next_tracks), false,
                    artId = "next_tracks") { lanePage = (page + 1) % (maxPage + 1) }
            } else ArtControl(
                stringResource(if (expanded) R.string.timeline_reduce else R.string.timeline_expand),
                onClick = { expanded = !expanded; lanePage = 0 },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ArtImage(if (expanded) "timeline_reduce" else "timeline_expand", Modifier.size(28.dp))
                    Text(stringResource(R.string.tracks_short), color = s.fg2, fontSize = 10.sp, maxLines = 1)
                }
            }
        }

        // Takes its modifier from the layout below, so the same track is weighted in either the
        // narrow or the wide row. Its height is laneTop, plus the lanes (or the 48 dp empty
        // message), plus 4 dp between lanes and 4 dp of bottom padding: four lanes at font scale 1
        // give 32 + 112 + 12 + 4 = 160 dp.
        val track: @Composable (Modifier) -> Unit = { trackModifier ->
            // The lane and time held while a keyframe diamond or audio bar is dragged.
            var dragging by remember { mutableStateOf<Pair<Lane, Long>?>(null) }
            var dragTo by remember { mutableStateOf(0L) }
            // Where the finger went down: a drag starts only past the touch slop, so what it grabs
            // is found here.
            var pressAt by remember { mutableStateOf(Offset.Zero) }
            val trackTouchModifier = trackModifier
                .semantics {
                    contentDescription = timelineDescription
                    stateDescription = playheadDescription
                    // Reports the playhead as a 0..1 fraction of dur, clamped in case the time
                    // lies past the end.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = (vm.timeUs.toFloat() / dur.toFloat()).coerceIn(0f, 1f),
                        range = 0f..1f,
                    )
                    // Lets accessibility services set the position: the fraction is clamped and
                    // scaled to microseconds, so 0.25 of a 4 s animation seeks to 1_000_000.
                    setProgress { progress ->
                        if (progress.isFinite()) {
                            vm.seekFromTimeline((dur.toDouble() * progress.coerceIn(0f, 1f)).toLong())
                            true
                        } else {
                            // NaN or infinite requests are refused, and false tells the service
                            // that nothing changed.
                            false
                        }
                    }
                }
            BoxWithConstraints(
                trackTouchModifier
                    .height(laneTop + (if (lanes.isEmpty()) emptyHeight else laneHeight * visibleLanes.size.toFloat()) + 4.dp * (visibleLanes.size - 1).coerceAtLeast(0) + 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(s.panel)
                    .border(1.dp, s.line, RoundedCornerShape(10.dp))
                    .pointerInput(dur, laneHeight, laneTop) {
                        // A tap on a key lane selects its object at the key tapped (or the time
                        // tapped), on a sound bar selects the clip; elsewhere it seeks.
                        val inset = 10.dp.toPx()
                        // onPress records every touch-down; the drag detector below reads pressAt
                        // because its own start position is already past the touch slop. A tap off
                        // any lane, where the index is -1 or past the page, finds no lane and only
                        // seeks.
                        detectTapGestures(onPress = { pressAt = it }) { offset ->
                            val time = timelineTimeAt(offset.x, size.width.toFloat(), inset, dur)
                            val lane = lanesNow.getOrNull(timelineLaneAt(offset.y, laneTop.toPx(), laneHeight.toPx(), 4.dp.toPx()))
                            // Snaps to the nearest key when it is under 18 px away on screen,
                            // converting the time gap to pixels over the inset span: with dur 2 s
                            // and a 1000 px span, a key 10_000 µs away is 5 px off and is chosen.
                            val key = lane?.keys?.minByOrNull { abs(it - time) }?.takeIf { abs(it - time).toFloat() / dur * (size.width - inset * 2) < 18f }
                            // On a key lane the tap does not seek; selectKey receives the snapped
                            // key, or the raw tap time when no key is close. A sound lane selects
                            // its clip and then seeks.
                            if (lane?.keyTarget != null) vm.selectKey(lane.keyTarget, key ?: time)
                            else { lane?.sound?.let { vm.selectSound(it.id) }; vm.seekFromTimeline(time) }
                        }
                    }
                    .pointerInput(dur, laneHeight, laneTop, condensed) {
                        // The 10 dp inset matches the 10 dp offset and the 20 dp taken off the
                        // span in x(), so touch times line up with drawn positions. The keys
                        // restart the detector so its callbacks see the current sizes.
                        val inset = 10.dp.toPx()
                        // All hit testing happens once, at drag start, from pressAt; the later
                        // callbacks only follow the finger and act on what was grabbed.
                        detectDragGestures(
                            onDragStart = {
                                val offset = pressAt
                                val span = size.width - inset * 2
                                val time = timelineTimeAt(offset.x, size.width.toFloat(), inset, dur)
                                fun xAt(value: Long) =
                                    inset + span * (value.toFloat() / dur).coerceIn(0f, 1f)
                                val laneIndex = timelineLaneAt(offset.y, laneTop.toPx(), laneHeight.toPx(), 4.dp.toPx())
                                val lane = lanesNow.getOrNull(laneIndex)
                                dragging = null
                                if (lane != null && lane.sound != null) {
                                    // Audio bars always take the touch (resize at the bar edge, otherwise
                                    // move); keyframes only take it when grabbed.
                                    val x0 = xAt(lane.startUs)
                                    val x1 = xAt(lane.endUs)
                                    // Edge code given to beginAudioDrag: 0 within 14 px of the
                                    // start, 2 within 14 px of the end, 1 otherwise. The start is
                                    // tested first, so on a bar under 28 px wide an overlap picks
                                    // the start.
                                    val edge = if (offset.x in (x0 - 14f)..(x0 + 14f)) 0
                                        else if (offset.x in (x1 - 14f)..(x1 + 14f)) 2 else 1
                                    vm.selectSound(lane.sound.id)
                                    vm.beginAudioDrag(lane.sound.id, edge)
                                    // Held from where the finger went down, so the bar stays under it.
                                    vm.updateAudioDragTo(time)
                                    // A held lane that has a sound marks this as an audio drag for
                                    // onDrag, onDragEnd and the drawing code.
                                    dragging = lane to lane.startUs
                                } else if (lane?.keyTarget != null) {
                                    // The key nearest on screen is grabbed only within 18 px; a
                                    // press farther away leaves dragging null, so the drag scrubs
                                    // instead.
                                    val hit = lane.keys.minByOrNull { abs(xAt(it) - offset.x) }
                                    if (hit != null && abs(xAt(hit) - offset.x) < 18f) dragging = lane to hit
                                }
                                if (dragging == null && offset.y < laneTop.toPx()) vm.seekFromTimeline(time)
                                dragTo = if (dragging?.first?.sound != null) {
                                    (dragging!!.first.startUs +
                                        (time - vm.clip()!!.let { c ->
                                            c.startUs
                                        })).coerceAtLeast(0)
                                } else {
                                    // For a key drag or a scrub, the target time starts at the
                                    // press time.
                                    time
                                }
                            },
                            onDragEnd = {
                                val held = dragging
                                if (held?.first?.sound != null) vm.endAudioDrag()
                                else if (held != null) {
                                    // The key's object is selected, so the key moved is the one held.
                                    vm.selectKey(held.first.keyTarget!!, held.second)
                                    vm.previewPlayhead(dragTo, held.second)
                                    // The document changes only here, at the end. During the drag
                                    // only dragTo moves, and the diamond is drawn at that time.
                                    vm.moveSelectedKeyTo(dragTo)
                                } else vm.seekFromTimeline(dragTo)
                                dragging = null
                            },
                            onDragCancel = {
                                dragging = null
                                vm.endAudioDrag()
                                vm.seekFromTimeline(vm.timeUs)
                            },
                            onDrag = { change, _ ->
                                val time = timelineTimeAt(change.position.x, size.width.toFloat(), inset, dur)
                                val hit = dragging
                                if (hit?.first?.sound != null) {
                                    // Audio drags pass each new finger time straight to
                                    // updateAudioDragTo.
                                    vm.updateAudioDragTo(time.coerceAtLeast(0))
                                } else {
                                    // Key drags only move the preview time, and with nothing held
                                    // the playhead scrubs along with the finger.
                                    dragTo = time
                                    if (hit == null) vm.seekFromTimeline(time)
                                }
                            },
                        )
                    },
            ) {
                val w = maxWidth
                // Track width minus the 10 dp inset on each side, kept at 1 dp or more so x()
                // stays defined on a very narrow track.
                val span = (w - 20.dp).coerceAtLeast(1.dp)
                // Maps a time to dp, clamped into the track: on a 320 dp track the span is 300, so
                // half of dur lands at 10 + 150 = 160 dp.
                fun x(t: Long) = 10.dp + span * (t.toFloat() / dur).coerceIn(0f, 1f)

                Column(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Condensed drops the ruler, which is why timelineLaneTopDp then places the
                    // lanes at 4 dp.
                    if (!condensed) {
                        // --- Ruler. ---
                        Box(Modifier.fillMaxWidth().height(rulerHeight)) {
                            // Fewer labels below 240 dp so the 32 dp labels do not crowd.
                            val ticks = if (w < 240.dp) 2 else 4
                            for (i in 0..ticks) {
                                // Integer microsecond ticks: a 3 s animation with 4 ticks gives 0,
                                // 750_000, 1_500_000, 2_250_000 and 3_000_000.
                                val t = i * dur / ticks
                                Box(
                                    Modifier
                                        .offset(x(t), rulerHeight - 5.dp)
                                        .width(1.dp)
                                        .height(5.dp)
                                        .background(s.line),
                                )
                                // Each label is a 32 dp box centred on its tick, clamped so the
                                // first and last labels stay inside the track.
                                Text(
                                    stringResource(R.string.seconds, secs(t)),
                                    Modifier.offset(
                                        (x(t) - 16.dp).coerceIn(0.dp, (w - 32.dp).coerceAtLeast(0.dp)),
                                    ).width(32.dp),
                                    color = s.muted,
                                    fontSize = 9.sp,
                                    lineHeight = 11.sp,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                )
                            }
                        }
                    }

                    // --- Lanes. ---
                    if (lanes.isEmpty()) {
                        // With no lanes, the message area starts or stops preview playback, and it
                        // is clickable only while the view model says playback can start.
                        val canStartPreview = vm.canStartPreviewPlayback()
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(emptyHeight)
                                .clickable(
                                    enabled = canStartPreview,
                                    role = Role.Button,
                                    onClick = vm::togglePreviewPlayback,
                                ),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                stringResource(R.string.timeline_empty),
                                modifier = Modifier.padding(horizontal = 8.dp),
                                color = s.fg2,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                    }
                    // Each lane is laneHeight tall, and the Column's 4 dp spacing between lanes is
                    // the gap that timelineLaneAt expects.
                    for (lane in visibleLanes) {
                        Box(Modifier.fillMaxWidth().height(laneHeight), contentAlignment = Alignment.TopStart) {
                            // lanesOf never gives one lane both a key target and a sound, so the
                            // branch order only separates the three kinds.
                            if (lane.keyTarget != null) {
                                // Keyframe diamonds along the time axis, with the target name below.
                                Text(
                                    lane.label,
                                    Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(start = 4.dp)
                                        .widthIn(max = 120.dp),
                                    color = s.fg2,
                                    fontSize = 9.sp,
                                    lineHeight = 11.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                // A dragged diamond shows at its preview time.
                                lane.keys.forEach { t ->
                                    val tt = if (dragging?.first?.keyTarget == lane.keyTarget && dragging?.second == t) dragTo else t
                                    val on = vm.selection.contains(lane.keyTarget)
                                    // Within half a frame of the playhead, 500_000 / fps µs: at 25
                                    // fps that is 20_000 µs either side. It tests the key's own
                                    // time, not the dragged preview time, and only a selected
                                    // target's diamonds qualify.
                                    val atPlayhead = on && abs(t - vm.timeUs) <= 500_000L / vm.doc.animation.fps
                                    // Centred on the key's x by the 6 dp offset. The fill is fg at
                                    // the playhead, with a 2 dp animate border, then animate when
                                    // the target is selected, otherwise fg2.
                                    Box(
                                        Modifier
                                            .offset(x(tt) - 6.dp, 2.dp)
                                            .size(12.dp)
                                            .rotate(45f)
                                            .clip(RoundedCornerShape(2.dp))
                                            .background(if (atPlayhead) s.fg else if (on) s.animate else s.fg2)
                                            .border(
                                                if (atPlayhead) 2.dp else 0.dp,
                                                if (atPlayhead) s.animate else Color.Transparent,
                                                RoundedCornerShape(2.dp),
                                            ),
                                    )
                                }
                            } else if (lane.sound != null) {
                                // Audio bar with its waveform inside and the name on top; a drag
                                // edits the clip live, so the bar follows the document.
                                val x0 = x(lane.startUs)
                                val x1 = x(lane.endUs)
                                // Drawn as selected only on the Sound tool while this clip is the
                                // view model's clip.
                                val sel = vm.tool == Tool.Sound && vm.clip()?.id == lane.sound.id
                                // Kept at least 8 dp wide so a very short clip stays visible; a
                                // muted clip gets a faded border.
                                Box(
                                    Modifier
                                        .offset(x0)
                                        .width((x1 - x0).coerceAtLeast(8.dp))
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(s.animate.copy(alpha = 0.14f))
                                        .border(if (sel) 2.dp else 1.dp, s.animate.copy(alpha = if (lane.sound.muted) 0.4f else 1f), RoundedCornerShape(6.dp)),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // Drawn before the name so the label sits over the waveform.
                                    Waveform(
                                        clip = lane.sound,
                                        color = s.animate,
                                        modifier = Modifier.matchParentSize().padding(horizontal = 4.dp, vertical = 3.dp),
                                        fill = true,
                                    )
                                    Text(
                                        lane.label,
                                        Modifier.align(Alignment.CenterStart).padding(horizontal = 6.dp),
                                        color = s.fg,
                                        fontSize = 10.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            } else {
                                val x0 = x(lane.startUs)
                                val x1 = x(lane.endUs)
                                // Path attachments and frame sequences share this bar, and the
                                // colour tells them apart, since frames is true only for
                                // frame-sequence lanes.
                                val c = if (lane.frames) s.edit else s.animate
                                Box(
                                    Modifier
                                        .offset(x0)
                                        .width((x1 - x0).coerceAtLeast(8.dp))
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(c.copy(alpha = 0.26f))
                                        .border(1.dp, c, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(
                                        lane.label, color = s.fg, fontSize = 10.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }

                // --- Playhead: a line plus a grip at the top. ---
                val px = x(vm.timeUs)
                // Drawn after the lanes and over the whole track so it sits on top. It uses the
                // same x() as the ticks and bars, so it lines up with them.
                Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                    // A 2 dp line shifted by 1 dp so it is centred on the playhead time.
                    Box(Modifier.offset(px - 1.dp).width(2.dp).fillMaxHeight().background(s.animate))
                    Box(
                        Modifier
                            .offset(px - 6.dp)
                            .width(12.dp).height(8.dp)
                            .clip(RoundedCornerShape(bottomEnd = 6.dp, bottomStart = 6.dp))
                            .background(s.animate),
                    )
                }
            }
        }

        Column(Modifier.fillMaxWidth()) {
            // Narrow puts the controls on their own centred row; otherwise the controls, track and
            // toggle share one row, with the track taking the leftover width.
            if (narrow) {
                // Controls centred on their own row; the track and its toggle below.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    controls()
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    track(Modifier.weight(1f).padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp))
                    trackControl()
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    controls()
                    track(Modifier.weight(1f))
                    trackControl()
                }
            }

            // The paging row appears only in the expanded four-lane view with more than one page;
            // the condensed view pages with its own button instead.
            if (expanded && !condensed && maxPage > 0) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BarButton(CyIcons.Up, stringResource(R.string.previous_tracks), false, enabled = page > 0,
                        artId = "previous_tracks") { lanePage = page - 1 }
                    // Shown one-based, so page index 1 of three pages reads 2/3.
                    Text("${page + 1}/${maxPage + 1}", color = s.fg2, fontSize = 11.sp)
                    BarButton(CyIcons.Down, stringResource(R.string.next_tracks), false, enabled = page < maxPage,
                        artId = "next_tracks") { lanePage = page + 1 }
                }
            }
        }
    }
}

/** Every path clip, frame sequence, keyframed target and audio clip, as timeline lanes. */
@Composable
private fun lanesOf(vm: EditorViewModel): List<Lane> {
    // Composable only because frame-sequence labels resolve a string resource; the list is
    // recomputed on every recomposition.
    val anim = vm.doc.animation
    // Lookup used by startUsOf to follow afterId chains.
    val byId = anim.attachments.associateBy { it.id }
    val out = ArrayList<Lane>()

    for (a in anim.attachments) {
        // Attachments whose target node is not in the document get no lane.
        val node = vm.doc.find(a.targetId)?.name ?: continue
        val start = startUsOf(byId, a)
        // A Once attachment ends one duration after its resolved start; any other playback mode
        // runs to the end of the animation.
        val end = if (a.playback == Playback.Once) start + a.durationUs else anim.durationUs
        out += Lane(node, start, end, false)
    }
    for (node in vm.doc.allNodes()) {
        if (node is FrameSequenceNode) {
            // The lane is flagged as frames. A Once sequence ends after its frame count over fps,
            // in microseconds; any other playback runs to the animation's end.
            out += Lane(
                "${node.name} · " + stringResource(R.string.frames_count, node.frames.size),
                node.startUs,
                if (node.playback == Playback.Once) node.startUs + (node.frames.size / node.fps * 1e6).toLong()
                else anim.durationUs,
                true,
            )
        }
    }
    // Audio clips as bars, each drawing its clip's waveform.
    val soundLanes = vm.doc.audio.map { c -> Lane(c.name, c.startUs, Sound.endUs(c), false, sound = c) }
    // Keyframe lanes for animated tracks and shapes, selected targets first.
    val targets = (anim.tracks.filter { it.property != AnimProperty.GuideProgress }.map { it.targetId } +
        anim.shapes.map { it.targetId }).distinct()
        .sortedBy { if (vm.selection.contains(it)) 0 else 1 }
    // Targets come from tracks other than GuideProgress plus shapes, without duplicates. sortedBy
    // is stable, so selected targets move first and each group keeps its order. Targets whose node
    // is gone get no lane.
    val keyLanes = targets.mapNotNull { id ->
        val n = vm.doc.find(id) ?: return@mapNotNull null
        val times = vm.keyTimes(id)
        // A target with no key times gets a 0..0 lane that draws no diamonds.
        Lane(n.name, times.firstOrNull() ?: 0, times.lastOrNull() ?: 0, false, times, id)
    }
    // On the Sound tool audio comes first; otherwise it goes last.
    return if (vm.tool == Tool.Sound) soundLanes + keyLanes + out else keyLanes + out + soundLanes
}

/** Start of [a], following its chain of predecessors up to a fixed depth. */
private fun startUsOf(
    byId: Map<String, PathAttachment>,
    a: PathAttachment,
    depth: Int = 0,
): Long {
    var start = a.startUs
    val pred = a.afterId?.let { byId[it] }
    // Adds the predecessor's resolved start and its duration: with A starting at 0 and lasting 1
    // s, and B after A with startUs 500_000, B starts at 1_500_000. The depth limit stops after 16
    // predecessors, which also ends a cycle of afterId links. An afterId with no match leaves the
    // attachment's own start.
    if (pred != null && depth < 16) start += startUsOf(byId, pred, depth + 1) + pred.durationUs
    return start
}

/** Top of the first lane in dp, below the ruler unless [condensed]. */
internal fun timelineLaneTopDp(fontScale: Float, condensed: Boolean): Float =
    if (condensed) 4f else 8f + 24f * fontScale.coerceAtLeast(1f)

/** Time under [x] on a track of [width] with [inset] on both sides. */
internal fun timelineTimeAt(x: Float, width: Float, inset: Float, duration: Long): Long {
    // The span is floored at 1 px, so a track narrower than its insets does not divide by zero.
    val span = (width - inset * 2f).coerceAtLeast(1f)
    // Clamped to 0..duration: on a 340 px track with a 10 px inset, x = 170 gives (170 - 10) / 320
    // = 0.5 of the duration, and any x inside an inset maps to an end.
    return ((x - inset) / span).coerceIn(0f, 1f).times(duration).toLong()
}

/** Index of the lane under [y], or -1 above the lanes or in a gap. */
internal fun timelineLaneAt(y: Float, top: Float, height: Float, gap: Float): Int {
    // Points above top, which is the ruler area when it is shown, are in no lane.
    if (y < top) return -1
    val relative = y - top
    val index = (relative / (height + gap)).toInt()
    // Each lane occupies height plus gap. With top 32, height 28 and gap 4, y = 70 is 38 in, so
    // index 1 and 6 px into that lane; y = 62 is 30 in, past the 28 px lane and into the gap, so
    // -1. There is no upper bound, so callers use getOrNull.
    return if (relative - index * (height + gap) < height) index else -1
}
