package app.zenveto.studio.ui

import androidx.compose.runtime.Composer

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda50(
    val view: Suite3DView,
    val value1: Long,
    val value2: Long,
) : Function2<Any?, Any?, Any?> {
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // value1 and value2 are both Long, so swapping them here would still compile.
        return nativeLambda50(view, value1, value2, p0 as Composer?, p1 as Int)
    }
}
