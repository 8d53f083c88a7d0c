/*
 * Captures a label, the view model and four text-field states. On each invocation it hands them,
 * with the composer and change flags, to starEditor68Body36.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Composable lambda of StarEditor68 with its captured values.
public class StarEditor68Lambda36(
  public val `$label`: String,
  public val `$trimX`: MutableState<String>,
  public val `$model`: EditorViewModel,
  public val `$trimY`: MutableState<String>,
  public val `$editorW`: MutableState<String>,
  public val `$editorH`: MutableState<String>,
) : Function2<Any?, Int, Any?> {
  /**
   * If composer is not a Composer, the cast throws ClassCastException before the body runs.
   */
  public override operator fun invoke(composer: Any?, changed: Int): Any? = starEditor68Body36(
      `$label` = `$label`,
      `$trimX` = `$trimX`,
      `$model` = `$model`,
      `$trimY` = `$trimY`,
      `$editorW` = `$editorW`,
      `$editorH` = `$editorH`,
      `%composer` = composer as Composer,
      `%changed` = changed,
    )
}
