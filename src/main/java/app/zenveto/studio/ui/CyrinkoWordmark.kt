package app.zenveto.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

/**
 * The Cyrinko wordmark: the fox mark followed by the gradient "yrinko" text,
 * whose size follows [markSize].
 */
@Composable
fun CyrinkoWordmark(
  modifier: Modifier = Modifier,
  markSize: Dp = 40.dp,
  inkColours: List<Color>? = null,
) {
  // An explicit [inkColours] replaces the default gradient; a single colour is repeated so the
  // gradient still has two stops.
  val ink = inkColours?.let {
    Brush.horizontalGradient(if (it.size == 1) listOf(it[0], it[0]) else it)
  } ?: wordmarkInk
  // clearAndSetSemantics replaces the children's semantics, so the whole row reads as one name.
  Row(modifier.clearAndSetSemantics { contentDescription = "Cyrinko" }, verticalAlignment = Alignment.CenterVertically) {
    // Null description because the row's semantics already name the whole wordmark, so the mark
    // stays decorative.
    Image(painter = painterResource(R.drawable.cyrinko_fox_mark), contentDescription = null, modifier = Modifier.size(markSize))
    Spacer(Modifier.width(3.dp))
    // Text size follows the mark at 0.69 × markSize, so the default 40.dp gives 27.6.sp; no
    // wrapping keeps it on one line beside the mark.
    Text(
      text = "yrinko",
      softWrap = false,
      maxLines = 1,
      style = TextStyle(brush = ink, fontSize = (0.69f * markSize.value).sp, fontWeight = FontWeight.Bold, fontFamily = aeroBubbleFont),
    )
  }
}

/**
 * Default ink when no colours are given: four stops running from orange to purple, spread left to
 * right across the text.
 */
private val wordmarkInk = Brush.horizontalGradient(listOf(
  Color(0xFFFF7616), Color(0xFFF34A45), Color(0xFFB32183), Color(0xFF7200A6)))

/** The wordmark and the Frutiger Aero menu theme write in the app's own rounded face. */
val aeroBubbleFont = Lexend
