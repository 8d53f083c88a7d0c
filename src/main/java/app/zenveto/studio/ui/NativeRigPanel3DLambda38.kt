/*
 * A private wrapper that passes its thirteen arguments unchanged and in order to rigBoneRow and
 * returns whatever that returns.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Bone3D
import app.zenveto.core.doc.MeshModel3D

/**
 * The Composer may be null and is forwarded as is along with it_int, so behaviour for a null
 * Composer depends entirely on rigBoneRow.
 */
private fun nativeRigPanel3DBoneRow(
    model: MeshModel3D,
    bone: Bone3D,
    onSelect: (String) -> Unit,
    onRename: (String) -> Unit,
    selected: Set<String>,
    onSelection: (String) -> Unit,
    englishUi: String,
    removeBone: () -> Unit,
    expanded: MutableState<String?>,
    label: MutableState<String?>,
    viewAngle: MutableState<String?>,
    it: Composer?,
    it_int: Int
) = rigBoneRow(model, bone, onSelect, onRename, selected, onSelection, englishUi, removeBone, expanded, label, viewAngle, it, it_int)
