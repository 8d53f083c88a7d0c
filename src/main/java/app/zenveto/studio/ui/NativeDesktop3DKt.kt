/*
 * Timeline controls for a 3D mesh animation: these helpers turn playback, seek and range actions
 * into calls on the onModel, onFrame and onPlaying callbacks. Seek and step actions clamp the
 * frame into start..end and stop playback. Range edits install a copied animation and then
 * re-clamp the current frame. The frame text field shares three states (input mode, text, error
 * flag): resetFrameText opens editing, and commitFrameText closes it only on a valid entry.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.zenveto.core.doc.Interpolation3D
import app.zenveto.core.doc.Keyframe3D
import app.zenveto.core.doc.MeshModel3D

/**
 * These accessors take the state holders rather than plain values, so writes made by the other
 * helpers land in the shared MutableState.
 */
private fun frameInputValue(frameInput: MutableState<Boolean>): Boolean = frameInput.value

private fun setFrameInput(frameInput: MutableState<Boolean>, value: Boolean) {
    frameInput.value = value
}

private fun frameTextValue(frameText: MutableState<String>): String = frameText.value

private fun setFrameText(frameText: MutableState<String>, value: String) {
    frameText.value = value
}

private fun frameErrorValue(frameError: MutableState<Boolean>): Boolean = frameError.value

private fun setFrameError(frameError: MutableState<Boolean>, value: Boolean) {
    frameError.value = value
}

private fun currentFrameValue(currentFrame: State<Int>): Int = currentFrame.value

// Stops playback when the lifecycle owner is paused; the observer is removed on dispose.
private fun DisposableEffectScope.timelinePlayingEffect(
    lifecycleOwner: LifecycleOwner,
    onPlaying: (Boolean) -> Unit,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            onPlaying(false)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun toggleAutoKey(
    onModel: (MeshModel3D) -> Unit,
    model: MeshModel3D,
) {
    // Both the model and its animation are copied with autoKey flipped, so nothing changes until
    // the caller applies the result passed to onModel.
    onModel(model.copy(animation = model.animation.copy(autoKey = !model.animation.autoKey)))
}

private fun stepForward(
    onFrame: (Int) -> Unit,
    frame: Int,
    end: Int,
    onPlaying: (Boolean) -> Unit,
) {
    // Stepping stops at the end frame instead of wrapping: with frame 100 and end 100 it stays at
    // 100.
    onFrame((frame + 1).coerceAtMost(end))
    onPlaying(false)
}

private fun seekEnd(
    onFrame: (Int) -> Unit,
    end: Int,
    onPlaying: (Boolean) -> Unit,
) {
    onFrame(end)
    onPlaying(false)
}

private fun seekStart(
    onFrame: (Int) -> Unit,
    start: Int,
    onPlaying: (Boolean) -> Unit,
) {
    onFrame(start)
    onPlaying(false)
}

private fun stepBackward(
    onFrame: (Int) -> Unit,
    frame: Int,
    start: Int,
    onPlaying: (Boolean) -> Unit,
) {
    // The mirror of stepForward: with frame 1 and start 1 the frame stays at 1.
    onFrame((frame - 1).coerceAtLeast(start))
    onPlaying(false)
}

private fun togglePlaying(
    onPlaying: (Boolean) -> Unit,
    playing: Boolean,
) {
    onPlaying(!playing)
}

private fun resetFrameText(
    frame: Int,
    onPlaying: (Boolean) -> Unit,
    frameText: MutableState<String>,
    frameError: MutableState<Boolean>,
    frameInput: MutableState<Boolean>,
) {
    // Seeds the field with the current frame and clears any stale error. It also pauses so the
    // frame can't move while the user types.
    setFrameText(frameText, frame.toString())
    setFrameError(frameError, false)
    setFrameInput(frameInput, true)
    onPlaying(false)
}

private fun setStartFrame(
    onModel: (MeshModel3D) -> Unit,
    model: MeshModel3D,
    end: Int,
    onFrame: (Int) -> Unit,
    frame: Int,
    v: Int,
) {
    // The start is held in 1..end: with end 48, v=0 gives 1 and v=60 gives 48.
    onModel(model.copy(animation = model.animation.copy(start = v.coerceIn(1, end))))
    // The same clamped start bounds the current frame: frame 10 with v=20 moves to 20.
    onFrame(frame.coerceIn(v.coerceIn(1, end), end))
}

private fun setEndFrame(
    onModel: (MeshModel3D) -> Unit,
    model: MeshModel3D,
    start: Int,
    onFrame: (Int) -> Unit,
    frame: Int,
    v: Int,
) {
    // The end is held in start..10_000, so v=20000 stores 10000.
    onModel(model.copy(animation = model.animation.copy(end = v.coerceIn(start, 10_000))))
    onFrame(frame.coerceIn(start, v.coerceIn(start, 10_000)))
}

private fun setSpeed(
    onModel: (MeshModel3D) -> Unit,
    model: MeshModel3D,
    it: String,
) {
    // toInt has no fallback, so a non-numeric string throws NumberFormatException.
    onModel(
        model.copy(
            animation = model.animation.copy(fps = it.toInt()),
        ),
    )
}

private fun setInterpolation(
    onModel: (MeshModel3D) -> Unit,
    model: MeshModel3D,
    it: String,
) {
    // valueOf needs an exact Interpolation3D constant name and throws IllegalArgumentException
    // otherwise.
    onModel(
        model.copy(
            animation = model.animation.copy(interpolation = Interpolation3D.valueOf(it)),
        ),
    )
}

private fun seekSlider(
    onFrame: (Int) -> Unit,
    start: Int,
    end: Int,
    onPlaying: (Boolean) -> Unit,
    it: Float,
) {
    // The float is truncated before clamping, so 12.9 becomes 12.
    onFrame(
        it.toInt().coerceIn(start, end),
    )
    onPlaying(false)
}

private fun seekKeyframe(
    onPlaying: (Boolean) -> Unit,
    onFrame: (Int) -> Unit,
    key: Keyframe3D,
) {
    onPlaying(false)
    // Unlike the other seeks, the keyframe's frame is passed on without clamping.
    onFrame(key.frame)
}

// Accepts only frames 1..10000; anything else flags an input error.
private fun commitFrameText(
    onFrame: (Int) -> Unit,
    frameText: MutableState<String>,
    frameInput: MutableState<Boolean>,
    frameError: MutableState<Boolean>,
) {
    // For "42", onFrame(42) runs, input mode closes and let returns Unit, so the error flag is
    // left alone. For "abc" or "0", the chain yields null and the error flag is set. A success
    // does not clear an earlier error; only resetFrameText does.
    frameTextValue(frameText)
        .toIntOrNull()
        ?.takeIf { it in 1..10_000 }
        ?.let {
            onFrame(it)
            setFrameInput(frameInput, false)
        } == null && setFrameError(frameError, true) == Unit
}
