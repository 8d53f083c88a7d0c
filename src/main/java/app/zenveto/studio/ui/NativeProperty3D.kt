/*
 * Pairs a property name and scope string with a vector icon.
 */
package app.zenveto.studio.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NativeProperty3D(val name: String, val scope: String, val icon: ImageVector)
