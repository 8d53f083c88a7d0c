package app.zenveto.studio.ui

import android.graphics.Bitmap

/**
 * As a data class, equality also compares the images map.
 */
data class PuppetArt2D(
    val key: String,
    val width: Int,
    val height: Int,
    val images: Map<String, Bitmap>,
)
