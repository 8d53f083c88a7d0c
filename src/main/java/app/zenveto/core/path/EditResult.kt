package app.zenveto.core.path

/** Result of a path edit. [Refused] carries the reason. */
sealed class EditResult<out T> {
    data class Ok<T>(val value: T) : EditResult<T>()
    data class Refused(val reason: Refusal, val detail: String = "") : EditResult<Nothing>()

    /**
     * A Refused result also gives null, so check for Refused to learn why.
     */
    fun getOrNull(): T? = (this as? Ok<T>)?.value
    fun getOrThrow(): T = when (val r = this) {
        is Ok -> r.value
        is Refused -> error("Edit refused: ${r.reason} ${r.detail}")
    }
}
