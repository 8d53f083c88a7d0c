/*
 * Bundles a label, unit text, the view model, the studio, three text-field states and the two sync
 * callbacks. On each invocation it forwards them to starEditor68Body89.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Composable lambda of StarEditor68 with its captured values.
public class StarEditor68Lambda89(
  public val `$label`: String,
  public val `$model`: EditorViewModel,
  public val `$trimX`: MutableState<String>,
  public val `$trimY`: MutableState<String>,
  public val `$editorW`: MutableState<String>,
  public val `$unit`: String,
  public val `$syncCrop`: Function1<String, Unit>,
  public val `$syncSize`: Function1<String, Unit>,
  public val `$studio`: Studio,
) : Function2<Any?, Int, Any?> {
  /**
   * Only trimX, trimY and editorW are passed, not editorH. The composer cast throws
   * ClassCastException for any other type.
   */
  public override operator fun invoke(composer: Any?, changed: Int): Any? = starEditor68Body89(
      `$label` = `$label`,
      `$model` = `$model`,
      `$trimX` = `$trimX`,
      `$trimY` = `$trimY`,
      `$editorW` = `$editorW`,
      `$unit` = `$unit`,
      `$syncCrop` = `$syncCrop`,
      `$syncSize` = `$syncSize`,
      `$studio` = `$studio`,
      `%composer` = composer as Composer,
      `%changed` = changed,
    )
}
