/*
 * Builds the home screen's animation controls: a thin drag handle that opens or closes the panel,
 * and a dock row with play/pause, a horizontally scrolling strip of numbered frame buttons, and
 * buttons to add a frame or audio. Both composables read everything from the EditorViewModel and
 * send every action back to it, so they keep no state of their own beyond the scroll position and
 * the drag distance. The ink color is the theme foreground when vm.darkHome69 is true and white
 * otherwise. While preview playback runs, frame selection and adding are disabled and only the
 * play/pause button stays active.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.studio.R

/**
 * The handle never stores expanded: it only reports the wanted value through onExpand, so the
 * caller must pass the new value back in. pointerInput is keyed on the document id and expanded,
 * so gesture detection restarts when either changes.
 */
@Composable
fun HomeAnimationHandle68(vm: EditorViewModel, lang: String, expanded: Boolean, onExpand: (Boolean) -> Unit) { val ink = if (vm.darkHome69) LocalStudio.current.fg else Color.White
    // The label names what a tap will do, so it flips with expanded. The semantics onClick toggles
    // the panel for accessibility services, because the handle has no visible click handler. The
    // drag sums signed vertical deltas, so for a 12dp upward drag the total is -12dp in pixels,
    // which is below -8dp and expands the panel; any drag within 8dp either way does nothing.
    val description = if (expanded) {
        starText(lang, "Hide frames and audio", "Masquer les images et le son", "Ocultar fotogramas y audio")
    } else {
        starText(lang, "Show frames and audio", "Afficher les images et le son", "Mostrar fotogramas y audio")
    }
    // Dragging up past 8dp expands the panel, dragging down past 8dp collapses it.
    Box(Modifier.fillMaxWidth().height(20.dp)
        .pointerInput(vm.doc.id,expanded){ var drag=0f; detectVerticalDragGestures(onDragStart={drag=0f},onDragEnd={if(drag<-8.dp.toPx())onExpand(true)else if(drag>8.dp.toPx())onExpand(false)}) { _,d-> drag+=d } }
        .semantics(mergeDescendants = false) { contentDescription = description; role = Role.Button; onClick { onExpand(!expanded); true } }, contentAlignment=Alignment.Center){Box(Modifier.size(36.dp,4.dp).background(ink.copy(alpha=.85f),RoundedCornerShape(2.dp)))}
}

@Composable
fun HomeAnimationDock68(vm: EditorViewModel, lang: String) {
    val ink = if (vm.darkHome69) LocalStudio.current.fg else Color.White
    // The preview must be startable and not already playing. This one flag gates frame selection
    // and both add buttons.
    val canUse = vm.canStartPreviewPlayback() && !vm.playing
    val playLabel = starText(lang, "Play", "Lire", "Reproducir")
    val pauseLabel = starText(lang, "Pause", "Pause", "Pausa")
    val addFrameLabel = starText(lang, "Add frame", "Ajouter une image", "Añadir fotograma")
    val addSoundLabel = starText(lang, "Add audio", "Ajouter un son", "Añadir audio")
    // This is the last audio entry, or null when the list is empty; in that case the audio icon
    // shows no clip name and no dot.
    val soundClip = vm.doc.audio.lastOrNull()
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button stays enabled while playing even though canUse is false then, so playback can
        // always be paused.
        NamedIconButton(
            label = if (vm.playing) pauseLabel else playLabel,
            onClick = vm::togglePreviewPlayback,
            enabled = canUse || vm.playing,
        ) { Icon(if (vm.playing) CyIcons.Pause else CyIcons.Play, stringResource(if (vm.playing) R.string.pause else R.string.play), Modifier.size(27.dp), tint = ink) }
        val animationSequence = vm.homeFrameSequence68()
        // When there is no sequence this is null, no frame is marked active, and the frame strip
        // stays empty.
        val activeFrameIndex = animationSequence?.let(vm::currentFrameIndex)
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Keying by frame.id keeps each button tied to its frame when frames are inserted or
            // reordered. The shown number is the position plus one, not the id.
            animationSequence?.frames?.forEachIndexed { index, frame ->
                key(frame.id) {
                    val active = index == activeFrameIndex
                    val frameLabel = starText(lang, "Frame ${index + 1}", "Image ${index + 1}", "Fotograma ${index + 1}")
                    IconButton(
                        onClick = { vm.selectHomeFrame68(index) },
                        enabled = canUse,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            selected = active
                            contentDescription = frameLabel
                        },
                    ) {
                        Box(
                            Modifier.size(32.dp)
                                .background(if (active) Color.White else Color.Transparent, RoundedCornerShape(6.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = CyIcons.Rectangle,
                                contentDescription = null,
                                modifier = Modifier.size(30.dp),
                                tint = if (active) Color(0xFF302344) else ink,
                            )
                            // The number is removed from semantics because the button already
                            // announces frameLabel.
                            Text(
                                "${index + 1}",
                                modifier = Modifier.clearAndSetSemantics { },
                                color = if (active) Color(0xFF302344) else ink,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
        NamedIconButton(addFrameLabel, vm::addHomeFrame68, enabled = canUse) {
            // The icon tint is set by hand, so it is dimmed to 0.45 alpha to match the disabled
            // button.
            Icon(CyIcons.FrameAdd, addFrameLabel, Modifier.size(28.dp), tint = ink.copy(alpha = if (canUse) 1f else 0.45f))
        }
        // Audio picking is also blocked while vm.soundBusy is true, and the icon dims under the
        // same condition.
        NamedIconButton(addSoundLabel, { vm.pickSound(false) }, enabled = canUse && !vm.soundBusy) {
            Box(contentAlignment = Alignment.TopStart) {
                Icon(
                    CyIcons.Sound,
                    if (soundClip == null) addSoundLabel else "$addSoundLabel · ${soundClip.name}",
                    Modifier.size(28.dp),
                    tint = ink.copy(alpha = if (canUse && !vm.soundBusy) 1f else 0.45f),
                )
                // The small dot shows that the document already has at least one audio clip.
                if (soundClip != null) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(5.dp)
                            .background(ink, RoundedCornerShape(50)),
                    )
                }
            }
        }
    }
}
