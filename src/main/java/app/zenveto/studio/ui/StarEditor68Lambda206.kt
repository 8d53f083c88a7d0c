/*
 * Holds the values a BoxWithConstraints content block needs and forwards each call to
 * starEditor68Body206, together with the cast scope, composer and change flags. The MutableState
 * holders are passed by reference, so writes made in the body are seen by every other reader of
 * the same state.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// BoxWithConstraints content lambda of StarEditor68 with its captured values.
public class StarEditor68Lambda206(
  public val `$model`: EditorViewModel,
  public val `$studio`: Studio,
  public val `$text`: String,
  public val `$items`: List<Double>,
  public val `$trimX`: MutableState<String>,
  public val `$trimY`: MutableState<String>,
  public val `$editorW`: MutableState<String>,
  public val `$editorH`: MutableState<String>,
  public val `$syncCrop`: Function1<String, Unit>,
  public val `$syncSize`: Function1<String, Unit>,
) : Function3<Any?, Any?, Int, Any?> {
  /**
   * The arguments arrive untyped through Function3. If scope is not a BoxWithConstraintsScope or
   * composer is not a Composer, the casts throw ClassCastException. changed is forwarded as
   * %changed1.
   */
  public override operator fun invoke(
    scope: Any?,
    composer: Any?,
    changed: Int,
  ): Any? = starEditor68Body206(
      `$model` = `$model`,
      `$studio` = `$studio`,
      `$text` = `$text`,
      `$items` = `$items`,
      `$trimX` = `$trimX`,
      `$trimY` = `$trimY`,
      `$editorW` = `$editorW`,
      `$editorH` = `$editorH`,
      `$syncCrop` = `$syncCrop`,
      `$syncSize` = `$syncSize`,
      `%this%BoxWithConstraints` = scope as BoxWithConstraintsScope,
      `%composer` = composer as Composer,
      `%changed1` = changed,
    )
}
