/*
 * A private wrapper that forwards every argument, in the same order, to rigBoneEditor and returns
 * its result without adding any logic.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D

/**
 * The name, roll, sx, sy and sz states and the bones list are passed by reference, so changes
 * rigBoneEditor makes to them are seen by the caller.
 */
private fun nativeRigPanel3DBoneEditor(
    bone: Bone3D,
    parent: Bone3D,
    model: MeshModel3D,
    reparent: (String) -> Unit,
    onSelection: (String?) -> Unit,
    bones: SnapshotStateList<String?>,
    name: MutableState<String?>,
    roll: MutableState<String?>,
    sx: MutableState<String?>,
    sy: MutableState<String?>,
    sz: MutableState<String?>,
    lang: String,
    it: Composer?,
    it_int: Int
) = rigBoneEditor(bone, parent, model, reparent, onSelection, bones, name, roll, sx, sy, sz, lang, it, it_int)
