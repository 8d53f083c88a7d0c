package app.zenveto.studio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.zenveto.core.doc.V3

/** Perspective view state. */
class Suite3DView {
	/**
	 * Reset View repeats these defaults, so keep both in step.
	 */
	var yaw by mutableFloatStateOf(0.58f)       // radians
	var pitch by mutableFloatStateOf(0.44f)     // radians
	var zoom by mutableFloatStateOf(1f)
	var panX by mutableFloatStateOf(0f)         // pan offset
	var panY by mutableFloatStateOf(0f)
	var target by mutableStateOf(V3(0.0, 0.0, 0.0))
	var panMode by mutableStateOf(false)
	var smooth by mutableStateOf(false)
	var fitRequest by mutableIntStateOf(0)      // bumped to request a fit
	var grid by mutableStateOf(true)
	var wireframe by mutableStateOf(false)
	var xray by mutableStateOf(false)
	var gizmos by mutableStateOf(true)

	/** Apply a View-menu command to the perspective view settings. */
	fun run(name: String) {
		// Unrecognised names are ignored. Zoom steps by 1.25 and stays within 0.02 to 100, so
		// about 20 steps take it from 1 to the cap.
		when (name) {
			"Zoom In" -> zoom = (zoom * 1.25f).coerceAtMost(100f)
			"Zoom Out" -> zoom = (zoom / 1.25f).coerceAtLeast(0.02f)
			"Pan View" -> panMode = !panMode
			"Grid", "Overlays" -> grid = !grid
			"Smooth Shading" -> smooth = !smooth
			"Wireframe" -> wireframe = true
			"Solid" -> { wireframe = false; xray = false }
			"X-Ray" -> xray = !xray
			// Axis views set a fixed yaw/pitch on the perspective camera.
			"Front" -> { yaw = 0f; pitch = 0f }
			"Right" -> { yaw = 1.5708f; pitch = 0f }
			"Top" -> { yaw = 0f; pitch = 1.5708f }
			"Fit Model" -> fitRequest++
			"Reset View" -> {
				// Zoom and target are left unchanged. Only the angles and pan are reset, and a fit
				// is requested.
				yaw = 0.58f; pitch = 0.44f; panX = 0f; panY = 0f; fitRequest++
			}
		}
	}
}
