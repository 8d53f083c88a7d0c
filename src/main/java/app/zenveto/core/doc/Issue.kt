package app.zenveto.core.doc

import app.zenveto.core.anim.AnimProperty

/**
 * A problem found in a document. Some issues are structural (see [isStructural]).
 */
sealed class Issue {
    /** More than one element claims the same [id]. */
    data class DuplicateId(val id: String) : Issue()

    /** [ownerId] refers to [missingId], which does not exist. */
    data class DanglingReference(val ownerId: String, val missingId: String) : Issue()

    /** A guide chain through [attachmentId] closes on itself. */
    data class GuideCycle(val attachmentId: String) : Issue()

    /** A chain through [attachmentId] closes on itself. */
    data class ChainCycle(val attachmentId: String) : Issue()

    /** The geometry of [nodeId] evaluated to non-finite values. */
    data class NonFiniteGeometry(val nodeId: String) : Issue()

    /**
     * [property] of [targetId] is driven by more than one driver in [driverIds].
     */
    data class DriverConflict(
        val targetId: String,
        val property: AnimProperty,
        val driverIds: List<String>,
    ) : Issue()

    /**
     * Operand [operandId] of boolean [booleanId] is not eligible.
     */
    data class IneligibleOperand(val booleanId: String, val operandId: String) : Issue()

    /**
     * True for issues about the document's structure: duplicate ids, dangling references,
     * guide and chain cycles, and non-finite geometry.
     */
    val isStructural: Boolean
        get() = this is DuplicateId || this is DanglingReference || this is GuideCycle ||
            this is ChainCycle || this is NonFiniteGeometry
}
