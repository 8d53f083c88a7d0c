package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.studio.R

private fun StripContentLambda4(vm: EditorViewModel, single: SceneNode) {
    // The cast throws if the selected node is not a PathNode.
    vm.deleteRoute((single as PathNode).id, true)
}

private fun StripContentLambda5(vm: EditorViewModel, single: SceneNode) {
    vm.deleteRoute((single as PathNode).id, false)
}

private fun StripContentLambda11(vm: EditorViewModel, single: SceneNode) {
    vm.enterGroup((single as GroupNode).id)
}

private fun StripContentLambda15(vm: EditorViewModel, single: SceneNode) {
    vm.setLocked(single.id, true)
}

private fun StripContentLambda39(vm: EditorViewModel, ops: List<BooleanOp>, i: Int) {
    // ops[i] throws when i is outside ops.
    vm.setCombineOp(ops[i])
}

private fun StripContentLambda64(vm: EditorViewModel, c: AudioClip) {
    // The label is chosen from the muted state before the toggle, so it names the action being
    // taken.
    vm.updateClip(if (c.muted) "Unmute" else "Mute") { it.copy(muted = !it.muted) }
}

/** Ease-in / out / smooth / linear — picks an [EasingKind] for whatever is animating. */
@Composable fun EasingSeg(current: EasingKind?, onPick: (EasingKind) -> Unit) {
    val m = LocalStudio.current
    // Order must match labels and artIds, because a picked index is mapped back through kinds.
    val kinds = listOf(EasingKind.Linear, EasingKind.EaseIn, EasingKind.EaseOut, EasingKind.EaseInOut)
    val labels = listOf(
        stringResource(R.string.ease_even), stringResource(R.string.ease_in),
        stringResource(R.string.ease_out), stringResource(R.string.ease_smooth),
    )
    // kinds.indexOf gives -1 for a null or unlisted easing, so no segment shows as active.
    // remember(onPick) keeps the index-to-kind lambda the same across recompositions until onPick
    // changes.
    Seg(labels, kinds.indexOf(current), m.animate,
        artIds = listOf("ease_even", "ease_in", "ease_out", "ease_smooth"),
        onPick = remember(onPick) { { i: Int -> onPick(kinds[i]) } })
}

@Composable
fun StripButton(icon: ImageVector?, label: String, enabled: Boolean = true,
                primary: Boolean = false, danger: Boolean = false, active: Boolean = false,
                artId: String, onClick: () -> Unit) {
    ArtControl(
        label = label,
        enabled = enabled,
        active = active,
        onClick = onClick,
        content = { ArtImage(art = artId, modifier = Modifier.size(40.dp), enabled = enabled, fallback = icon ?: CyIcons.more) },
    )
}

@Composable
fun Seg(options: List<String>, selected: Int, color: Color, enabled: Boolean = true,
        artIds: List<String>, onPick: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEachIndexed { i, opt ->
            StripButton(null, opt, enabled, artId = artIds.getOrElse(i) { "empty" }, active = selected == i, onClick = { onPick(i) })
        }
    }
}
