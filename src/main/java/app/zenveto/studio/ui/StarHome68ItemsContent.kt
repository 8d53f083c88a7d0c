/*
 * Renders one staggered-grid cell for a saved inspiration file: a rounded column holding a square
 * preview and a right-aligned remove button. The class is the grid's item-content function, called
 * with the cell's scope, index, composer and change flags. It looks up the item by index, builds a
 * composable lambda and runs that lambda directly on the composer it was given.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.io.File

/** Staggered grid item: a saved inspiration preview with a button to remove it. */
class StarHome68ItemsContent(
    private val items: List<Any>,
    private val vm: EditorViewModel,
    private val lang: String,
) : (LazyStaggeredGridItemScope, Int, Composer, Int) -> Unit {
    /**
     * The changed flags are not used; the content is always run with 0.
     */
    override operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int, composer: Composer, changed: Int) {
        // Every item must be a File, or this cast throws ClassCastException.
        val file = items[index] as File
        // When vm.galleryFrames is false, the column gets a transparent background, so no frame
        // shows.
        val content: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(17.dp))
                    .background(if (vm.galleryFrames) homeButtonSurface(homeButtonColour(vm), vm.darkHome69) else Color.Transparent),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // If platform is null, the preview is skipped and only the button row remains;
                // aspectRatio(1f) makes the preview as tall as it is wide.
                vm.platform?.InspirationPreview(
                    file,
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keying remember on vm and file reuses one DeleteFileAction across
                    // recompositions until either of them changes.
                    StarIcon68(starText(lang, "Remove saved inspiration", "Retirer cette inspiration", "Quitar inspiración guardada"), CyIcons.Trash, onClick = remember(vm, file) { DeleteFileAction(vm, file) })
                }
            }
        }
        // Composable lambdas are (Composer, Int) functions at runtime; run the content on the grid's composer.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }

}
