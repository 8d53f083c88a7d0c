/*
 * Holds a mesh, a MeshPick3D, a Modifier, two names, two sets, four flags, five one-argument
 * handlers, six no-argument actions and three Int values, and passes all twenty-five to
 * nativeLambda52 with the caller's Composer and Int.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.zenveto.core.doc.MeshModel3D

/** Holds the captured values of a composable lambda and forwards them together with the composer. */
class NativeMeshWorkspace3DKtExternalSyntheticLambda52(
    val name: String,
    val mesh: MeshModel3D,
    val name2: String,
    val handler1: Function1<*, *>,
    val flag: Boolean,
    val pick: MeshPick3D,
    val set1: Set<*>,
    val flag2: Boolean,
    val handler2: Function1<*, *>,
    val flag3: Boolean,
    val handler3: Function1<*, *>,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val flag4: Boolean,
    val modifier: Modifier,
    val set2: Set<*>,
    val handler4: Function1<*, *>,
    val handler5: Function1<*, *>,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts happen before the call, so a wrongly typed argument throws here rather than
     * inside nativeLambda52.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? {
        // The three Int fields come just before the caller's Int, so four Int arguments stand side
        // by side at the end. Mixing up mask3 and the cast p1 would still compile, so this order
        // must stay in step with nativeLambda52.
        return nativeLambda52(
            name, mesh, name2, handler1, flag, pick, set1, flag2,
            handler2, flag3, handler3, action1, action2, action3, action4, action5, action6, flag4, modifier, set2,
            handler4, handler5, mask1, mask2, mask3, p0 as Composer?, p1 as Int
        )
    }
}
