/*
 * Poses a rig from its parameters, applies physics, then clears the parameter and physics lists.
 */
package app.zenveto.core.doc

object PuppetRigEvaluator2D {
    fun evaluate(r: PuppetRig2D, physics: Map<String, Float> = emptyMap()): PuppetRig2D {
        val posed = PuppetParameters2D.evaluate(r)
        return PuppetPhysics2D.apply(posed, physics).copy(parameters = emptyList(), physics = emptyList())
    }
}
